/*
 * Shows wallpapers one at a time in a SinglePictureView holding three slots, previous, current and
 * next, over lists paged in fours with positions 0 to 3. Slots, image views and progress bars are
 * tagged from page and position, and an image tag turns from "_off" to "_on" once a bitmap is
 * shown, which is how results find their slot. Work runs on app.tpe: FillViewTask reads the local
 * image cache, a miss posts a delayed WILL_DOWNLOAD_IMAGE whose handler starts LoadImageThread,
 * and bitmaps return to the UI thread as SHOW_IMAGE messages. DalvonixApp.runUrls keeps one fetch
 * per URL at a time.
 */
package com.dalvonix.harrypotterwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.dalvonix.harrypotterwallpapers.data.DalvonixProp;
import com.dalvonix.harrypotterwallpapers.data.DalvonixWallpaper;
import com.dalvonix.harrypotterwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.harrypotterwallpapers.ui.SinglePictureView;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DalvonixTools;
import com.dalvonix.harrypotterwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: PhotoActivity.java
 * @Description: picture
 * 
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	private DalvonixApp app;
	private SinglePictureView viewGroup;
	GoogleAnalyticsTracker tracker;
	/**
	 * Mirrors the star button: true while a showPhoto(3, url) lookup found the current picture;
	 * set by toggleFavoriteStatus and by the favorite click.
	 */
	private boolean isfavorite;
	private ImageButton favorite;

	private LinearLayout view_menus;

	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;

		setContentView(R.layout.photoview);
		initView();

		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		Bundle bundle = getIntent().getExtras();
		// position and currPage give the starting picture; pageCount is the number of pages, and
		// only the last page may hold fewer than four pictures.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);

		// statuses 1, 2, 5 load remote lists; 3, 4 use local data
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The last page's list tells how many slots it has; with no list yet it counts as one
			// until LoadImageListThread fetches that page and sets the real size.
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(pageCount);
			if (beans != null) {
				viewGroup.setLastPageSize(beans.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Example: 8 local photos give 4 items on the last page, and 10 give 2.
			viewGroup
					.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size()
							% 4);
			break;
		}

		jumpToPage(currPage, position);

		initAdView();
	}

	/**
	 * Stores the page and position on the group, replaces all children with freshly inflated
	 * previous, current and next slots, and tells the group to show that screen.
	 */
	void jumpToPage(int myPage, int myPosi) {

		viewGroup.setCurrPage(myPage);
		viewGroup.setPosition(myPosi);

		viewGroup.removeAllViews();
		addChild(myPage, myPosi);
		viewGroup.jumpToScreen(myPage, myPosi);
	}

	/**
	 * 添长数据页
	 */
	public void addChild(int staPage, int staPosi) {
		// The child order is what the scroll methods rely on: index 0 previous, 1 current, 2 next.
		addViewToViewGroup(prevPage(staPage, staPosi), prevPosi(staPosi));
		addViewToViewGroup(staPage, staPosi);
		addViewToViewGroup(nextPage(staPage, staPosi), nextPosi(staPosi));

	}

	/**
	 * Each call inflates a new slot; the scroll methods and quickScreen reuse the three existing
	 * slots instead of inflating more.
	 */
	public void addViewToViewGroup(int page, int posi) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, posi);
		viewGroup.addView(view);
	}
	
	/**
	 * Resets a slot for (page, posi): clears its bitmap, shows the spinner and tags the image
	 * "_off" so the next SHOW_IMAGE for that pair finds it. Example: page 2, position 3 gives
	 * "2_3", "2_3_off" and "pb_2_3_off".
	 */
	private void setImageTag(View view,int page,int posi){
		view.setTag(page + "_" + posi);
		ImageView fv = (ImageView) view
				.findViewById(R.id.img0);
		fv.setBackgroundColor(R.drawable.imageback);// place holder
		fv.setImageBitmap(null);
		fv.setTag(page + "_" + posi + "_off");
		ProgressBar pb = (ProgressBar) view
				.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + posi + "_off");
		pb.setVisibility(View.VISIBLE);
	}
	public void onScreenChange(int currentScreen, boolean snapToScreen) {
	}

	/**
	 * Called after moving forward to (page, posi): the old previous slot at index 0 is retagged
	 * for the picture after the new current one and moved to the end, keeping the previous,
	 * current, next order. Example: reaching (2, 3) retags that slot to (3, 0).
	 */
	public void scrollToNext(int page, int posi) {
		View viewGroupChild = viewGroup.getChildAt(0);
		setImageTag(viewGroupChild, nextPage(page, posi), nextPosi(posi));

		viewGroup.removeViewAt(0);
		viewGroup.addView(viewGroupChild, 2); // 在末尾添加
		// The delay only applies to downloads: the current picture's download is asked for at
		// once, the next one's after 1 s and the previous one's after 2 s, so the picture on
		// screen goes first.
		checkPageFill(page, posi, 0);

		// 预读
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);

	}

	/**
	 * Mirror of scrollToNext: the old next slot at index 2 is retagged for the picture before
	 * (page, posi) and moved to the front. Example: reaching (3, 0) retags it to (2, 3).
	 */
	public void scrollToPrev(int page, int posi) {
		View viewGroupChild = viewGroup.getChildAt(2);
		setImageTag(viewGroupChild, prevPage(page, posi), prevPosi(posi));

		viewGroup.removeViewAt(2);
		viewGroup.addView(viewGroupChild, 0); // 在首部添加
		checkPageFill(page, posi, 0);

		// Going backwards, the previous neighbour's download comes second and the next one's
		// third.
		checkPageFill(prevPage(page, posi), prevPosi(posi), 1000);
		checkPageFill(nextPage(page, posi),nextPosi(posi), 2000);

	}

	// 快速切换时
	public void quickScreen(int page, int posi) {
		AWLog.i("quickScreen...page:" + page + "position:" + posi);

		View currentView = viewGroup.getChildAt(1);
		setImageTag(currentView, page, posi);
		checkPageFill(page, posi, 0);

		View nextView = viewGroup.getChildAt(2);
		setImageTag(nextView, nextPage(page, posi), nextPosi(posi));
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);

		View prevView = viewGroup.getChildAt(0);
		setImageTag(prevView, prevPage(page, posi), prevPosi(posi));
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);

	}

	/**
	 * 填充page页装载数据
	 */
	void checkPageFill(int pageValue, int posiValue, int timeValue) {
		// Pages are 1-based and positions 0-based, so the neighbour before the very first picture,
		// (0, 3) from prevPage and prevPosi on (1, 0), is never loaded.
		if(pageValue<=0||posiValue<0){
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(pageValue, posiValue, timeValue);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			fetchLocal(pageValue, posiValue, timeValue);
			break;
		}
	}

	/**
	 * Local entries are shown through their "s480" URL from StringUtil.reDoUrl; positions past the
	 * page's list, as on a short last page, are ignored.
	 */
	private void fetchLocal(int page, int posi, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + posi);
		List<String> beans = app.createCurrPageData(page);
		if (beans != null&&posi<beans.size()) {
			String staDetailUrl = StringUtil.reDoUrl(beans.get(posi), "s480");
			
			app.tpe.execute(new FillViewTask(page, posi, staDetailUrl, time));
		}
	}

	/**
	 * With no cached list for the page, the list is fetched first and LoadImageListThread queues
	 * the picture afterwards; with a list, a position beyond its size is ignored.
	 */
	private void fetchRemote(int page, int posi, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, time));
		} else if (posi < beans.size()) {
			AWLog.i("has list." + page);
			String staDetailUrl = beans.get(posi).fullpic;
			app.tpe.execute(new FillViewTask(page, posi, staDetailUrl, time));
		}
	}

	/**
	 * Fetches one page's list on the pool, caches it and then asks for the picture that needed it.
	 */
	class LoadImageListThread implements Runnable {
		private int page = 0;
		private int posi;
		private int time = 0;

		public LoadImageListThread(int pagevalue, int posivalue, int timevalue) {
			page = pagevalue;
			posi = posivalue;
			time = timevalue;
		}

		@Override
		public void run() {
			// The page's list URL is both the runUrls key and the DalvonixApp.cache key.
			String urlDetail = app.currURL(page);
			// A request for a list already being fetched returns without queuing its own picture;
			// only the first request's picture is queued.
			if (!DalvonixApp.runUrls.contains(urlDetail)) {
				DalvonixApp.runUrls.add(urlDetail);
				ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList(urlDetail);
				DalvonixApp.runUrls.remove(urlDetail);
				// An empty or failed list is not put into the cache and nothing is queued.
				if (list != null && list.size() > 0) {
					DalvonixApp.cache.put(urlDetail, list);
					// Only the last page can be short, so its real size replaces the placeholder
					// of 1 that onCreate set when no list was cached.
					if(page==viewGroup.getPageCount()){
						viewGroup.setLastPageSize(list.size());
					}
					if(posi<list.size()){
						willLoadImage(page, posi, time);
					}
				}

			}

		}
	}

	/**
	 * Downloads one picture for (page, posi) on the pool, checking isOutWillLoadPageRange twice:
	 * before starting, and again after the download, when a bitmap no longer wanted is recycled
	 * instead of shown.
	 */
	private class LoadImageThread implements Runnable {
		private int page = 0;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			if(!viewGroup.isOutWillLoadPageRange(page, posi)){
				String staDetailUrl = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);

					if (beans != null && posi < beans.size()) {
						staDetailUrl = beans.get(posi).fullpic;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Example: page 3, position 1 is index (3 - 1) * 4 + 1 = 9, so it needs at
					// least ten local photos.
					if (local == null || (page - 1) * 4 + posi >= local.size()) {
						return;
					}
					List<String> datalist = app.createCurrPageData(page);
					String url = datalist.get(posi);
					// The same "s480" URL that fetchLocal handed to FillViewTask, so the
					// downloaded file is the one the cache lookup reads.
					staDetailUrl = StringUtil.reDoUrl(url, "s480");
					break;
				}

				// If another thread is already fetching this URL, this load ends here without
				// showing anything.
				if (!DalvonixApp.runUrls.contains(staDetailUrl)) {
					DalvonixApp.runUrls.add(staDetailUrl);
					Bitmap bitmap = DalvonixTools.cacheImage(context,
							staDetailUrl);
					DalvonixApp.runUrls.remove(staDetailUrl);
					if (bitmap != null) {
						if(viewGroup.isOutWillLoadPageRange(page, posi)){
							bitmap.recycle();
						}else{
							handlerShowImage(page, posi, bitmap);
						}
					}
				}
			}
		}
	}

	/**
	 * Created during the activity's construction with the no-argument Handler constructor, so its
	 * messages run on the UI thread; the pool tasks send their results and download requests
	 * through it.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:

				int page = msg.arg1;
				// Re-checked when the delayed message arrives, because by then the user may have
				// moved on and the slot may stand for another picture.
				if(!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page, msg.arg2)){
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
			}

		}

	};

	/**
	 * Shows a picture from the local image cache, or asks for a download on a miss; time is the
	 * delay for that download.
	 */
	class FillViewTask implements Runnable {

		private int page = 0;
		private int posi = 0;
		private String url = "";
		private int time = 0;

		// Whether the image is already shown, read on the UI thread when the task is created.
		private boolean shown;

		public FillViewTask(int page, int posi, String url, int timeValue) {
			this.page = page;
			this.posi = posi;
			this.url = url;
			this.time = timeValue;
			this.shown = viewGroup.findViewWithTag(page + "_" + posi + "_on") != null;
		}

		@Override
		public void run() {

			// For a picture already shown, only the current one (time 0) refreshes the favorite
			// star; neighbours do nothing.
			if (shown) {
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = posi;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {

				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if (bitmap == null) {
					// A null SHOW_IMAGE clears the slot's bitmap but leaves its spinner visible;
					// the download is then requested after time ms.
					handlerShowImage(page, posi, null);
					// 表明没有图片,要下载
					willLoadImage(page, posi, time);
				} else {
					handlerShowImage(page, posi, bitmap);
				}
			}

		}
	}

	/**
	 * Delivered on the UI thread after time ms, where the handler checks the range again before
	 * starting LoadImageThread.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	private void handlerShowImage(int page, int position, Bitmap bitmap) {
		Message msg2show = imageHandler.obtainMessage();
		msg2show.what = DalvonixApp.SHOW_IMAGE;
		msg2show.arg1 = page;
		msg2show.arg2 = position;
		msg2show.obj = bitmap;
		msg2show.sendToTarget();
	}

	/**
	 * Finds the slot by its "_off" tags, so a result whose slot was retagged for another picture,
	 * or a second result for a slot already "_on", finds nothing and is skipped. A shown bitmap
	 * hides the spinner and flips the tag to "_on".
	 */
	private void onShowImage(int page, int position, boolean bContainDianDian,
			Bitmap image) {
		ImageView iv = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_" + page
				+ "_" + position + "_off");
		if (iv != null && pb != null) {
			if (image != null) {
				pb.setVisibility(View.GONE);
				iv.setImageBitmap(image);
				iv.setTag(page + "_" + position + "_on");
				/***设置收藏状态*/
				String tags = (String) viewGroup.getChildAt(1)
						.getTag();
				// Child 1 is the current slot; its tag "page_posi" is parsed so only the picture
				// on screen updates the star, e.g. tag "2_3" matches page 2, position 3.
				String[] temp = tags.split("_");

				int tagPage = Integer.parseInt(temp[0]);
				int tagPosition = Integer.parseInt(temp[1]);

				if (tagPage == page && tagPosition == position) {
					toggleFavoriteStatus(page, position);
				}
			} else {
				iv.setImageBitmap(null);
			}

		}
	}

	/**
	 * Sets the star from whether showPhoto(3, url) finds the picture. For remote lists it also
	 * records the view with savePhoto(url, 4) and a "ViewPicture" log entry, so this runs whenever
	 * the current picture is shown or re-shown.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> urls = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				urls = app.getDb().showPhoto(
						3,
						beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> datalist = app.createCurrPageData(page);
			String url = datalist.get(posi);
			urls = app.getDb().showPhoto(
					3, url);

			break;
		}
		if (urls != null && urls.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	// 事件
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
			// The current picture's URL comes from the cached page list for remote statuses and
			// from the local page data otherwise; with no entry a change_one toast is shown and
			// nothing is stored.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans != null && viewGroup.getPosition() < beans.size()) {
					url = beans.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datalist = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (datalist != null
						&& viewGroup.getPosition() < datalist.size()) {
					url = datalist.get(viewGroup.getPosition());
				} else {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				break;
			}
			// isfavorite decides the direction: delete under 3 when set, save under 3 otherwise;
			// the star follows the database call's result, and an operation log entry is written
			// either way.
			if (isfavorite) {
				boolean issuceed = app.getDb().deletePhoto(url,
						String.valueOf(3));
				if (issuceed) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}

				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {

				boolean issuceed = app.getDb().savePhoto(url,
						3);

				if (issuceed) {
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
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);

			break;
		}
	}

	/**
	 * Does nothing until app.getProp() returns a value; the prop supplies the subject and text of
	 * the share.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String url = null;

			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans != null && viewGroup.getPosition() < beans.size()) {
					url = beans.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datalist = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (datalist != null
						&& viewGroup.getPosition() < datalist.size()) {
					// Local entries are shown from their "s480" variant, which is the one cached.
					url = StringUtil.reDoUrl(datalist.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				break;
			}
			Bitmap imagebitmap = DalvonixTools.readImage(this, url);
			if (imagebitmap == null) {
				DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
			} else {
				url = DalvonixTools.writeBitmap2SDCard(imagebitmap);
				url = "file://" + url;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());// 主题
				intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());// 内容
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));// 分享的内容的URI
				intent.setType("image/png");// 设置分享内容的类型
				startActivity(intent);
			}
		}

	}

	/**
	 * Ids 1 and 2 are the progress dialogs that SetWallpaperTask and SaveToSdCardTask open with
	 * showDialog; both are cancelable, and the fields let onPostExecute dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogR = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialogR = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialogR = saveToSDCardDialog;
			break;
		}
		return dialogR;
	}

	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@SuppressWarnings("deprecation")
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

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			DalvonixTools.tolMessage(context, R.string.change_one);

		}

		/**
		 * Picks the current picture's URL by status, downloads the wallpaper-width variant through
		 * cacheImage and sets it; a missing entry or bitmap shows change_one through
		 * publishProgress, since the toast must come from the UI thread.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			Boolean bResult = null;
			String url = "";
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> datalist = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (datalist != null
						&& viewGroup.getPosition() < datalist.size()) {
					url = datalist.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans != null && viewGroup.getPosition() < beans.size()) {
					url = beans.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}

			if (StringUtil.isNull(url)) {
				return false;
			}
			// The size suffix is "s" plus the desired wallpaper width, e.g. "s960" for a width of
			// 960.
			url = StringUtil.reDoUrl(url,
					"s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);

			if (bitmap == null) {
				publishProgress(0);
				return false;
			}

			try {
				setWallpaper(bitmap);

				app.getDb()
						.saveOperationLog(
								"SetPicture",
								( url));

				tracker.trackEvent("Clicks", // Category
						"Set Wallpapers", // Action
						url, // Label
						-1); // Value
				bResult = true;
			} catch (Exception ex) {
				AWLog.e(ex.getMessage());
				bResult = false;
			} finally {

				// The bitmap is recycled in every outcome once setWallpaper has used it.
				bitmap.recycle();
			}

			return bResult;
		}

	}

	/**
	 * Result codes: 0 no picture (change_one toast), 1 external storage not mounted (alert), 2
	 * saved (toast naming the app).
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// Starts at 0, so any early return means "no picture".
			Integer status = 0;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				status = 1;
			} else {

				String imageUrlvalue = null;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
							.getCurrPage());
					if (beans != null && viewGroup.getPosition() < beans.size()) {
						imageUrlvalue = beans.get(viewGroup.getPosition()).fullpic;
					} else {
						return 0;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:

					List<String> datalist = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (datalist != null
							&& viewGroup.getPosition() < datalist.size()) {
						imageUrlvalue = datalist.get(viewGroup.getPosition());
					} else {
						return 0;
					}
					break;
				}

				if (StringUtil.isNull(imageUrlvalue)) {
					return 0;
				}
				// The saved file is the same wallpaper-width variant SetWallpaperTask uses, not
				// the one shown on screen.
				imageUrlvalue = StringUtil.reDoUrl(imageUrlvalue,
						"s" + getWallpaperDesiredMinimumWidth());

				Bitmap newImageBitmap = DalvonixTools.cacheImage(
						PhotoActivity.this, imageUrlvalue);

				if (newImageBitmap == null) {
					return 0;
				}
				// The bitmap is recycled right after writing, so saveImageAndThumbnails must be
				// done with it when it returns.
				saveImageAndThumbnails(newImageBitmap);
				newImageBitmap.recycle();

				app.getDb()
						.saveOperationLog("SavePicture",
								( imageUrlvalue));

				status = 2;
			}
			return status;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}

			switch (result) {

			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();

				break;
			case 2:
				DalvonixTools.tolMessage(context,
						getString(R.string.save_success) +" "+ DalvonixApp.APPNAME);
				break;
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			}
		}
	};

	/**
	 * Bitmap bm is the content
	 * 
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// Writes the bitmap to external storage, then inserts a row into MediaStore's external
		// images table for that file; the bucket id is the path's hash code and the bucket name
		// the file name.
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(path);
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.TITLE, f.getName());
		cv.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		cv.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				f.getName());
		cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		cv.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		cv.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());

		ContentResolver crContentResolver = getContentResolver();
		Uri uri = crContentResolver.insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
		if (uri != null) {
			uri.toString();
		}
	}

	/**
	 * Neighbour arithmetic over four positions per page: after (2, 3) comes (3, 0), and before (3,
	 * 0) comes (2, 3); these methods apply no lower or upper bound.
	 */
	private int nextPage(int pageKey, int posi) {
		if (posi == 3) {
			return pageKey + 1;
		} else {
			return pageKey;
		}

	}

	private int nextPosi(int posi) {
		if (posi == 3) {
			return 0;
		} else {
			return posi + 1;
		}
	}

	private int prevPage(int pageKey, int posi) {
		if (posi == 0) {
			return pageKey - 1;
		} else {
			return pageKey;
		}

	}

	private int prevPosi(int posi) {
		if (posi == 0) {
			return 3;
		} else {
			return posi - 1;
		}
	}

	/**
	 * Adds an ad banner at the bottom centre of the photoview layout, with the ad config expiry
	 * set to 300000 ms, five minutes.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(300000L);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key)); // mandatory:{your AdWhirl Publisher ID}
		Resources resources = getResources();
		final float scale = resources.getDisplayMetrics().density;
		// Sizes in dp become pixels as dp * density + 0.5, truncated; density 1.5 gives 480 x 78.
		int width = (int) (320 * scale + 0.5f);
		int height = (int) (52 * scale + 0.5f);
		android.widget.RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Wires favorite, save, share and wallpaper to onClick; favorite is kept as a field because
	 * its star image changes later.
	 */
	private void initView() {

		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);

		View save = findViewById(R.id.save);
		save.setOnClickListener(this);

		View share = findViewById(R.id.share);
		share.setOnClickListener(this);
		
		View wallpaper = findViewById(R.id.wallpaper);
		wallpaper.setOnClickListener(this);

		view_menus= (LinearLayout) findViewById(R.id.view_menus);

	}

	/**
	 * A single tap shows the action bar if it is gone and hides it otherwise; lastPageValue is not
	 * used.
	 */
	public void onSingleTapUp(MotionEvent e, int lastPageValue) {

		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);

		} else {

			view_menus.setVisibility(View.GONE);

		}
	}

}
