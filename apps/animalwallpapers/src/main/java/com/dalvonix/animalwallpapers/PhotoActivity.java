/*
 * Shows one wallpaper at a time in a three-slot pager (previous, current, next) over pages of four
 * pictures, and lets the user favorite, save, share or set the current one as wallpaper. In
 * launcher, search and category status the pictures come from the app's cached server page lists;
 * in favorite and history status they come from the app's local photo list. Each pager move retags
 * a reused slot view and calls checkPageFill, which queues a FillViewTask on the app's pool; when
 * that read finds nothing, a delayed imageHandler message queues a LoadImageThread that downloads,
 * and every result returns to the main thread through imageHandler. Slots are found by string tags
 * "page_position" with "_off" or "_on" suffixes, so setImageTag, FillViewTask and onShowImage must
 * agree on that format, and the static DalvonixApp.runUrls set is shared with other screens to
 * keep one download per URL.
 */
package com.dalvonix.animalwallpapers;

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
import com.dalvonix.animalwallpapers.data.DalvonixProp;
import com.dalvonix.animalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animalwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.animalwallpapers.ui.SinglePictureView;
import com.dalvonix.animalwallpapers.util.AWLog;
import com.dalvonix.animalwallpapers.util.DalvonixTools;
import com.dalvonix.animalwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * PhotoView
 * 
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener {

	/**
	 * Set to this activity in onCreate; the pool tasks use it to read images and show toasts.
	 */
	private Context context;
	private DalvonixApp app;
	private SinglePictureView viewGroup;
	/**
	 * Both progress dialogs are created only in onCreateDialog (ids 1 and 2), so they stay null
	 * until a task first shows them; each task's onPostExecute checks for null before dismissing.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Star button for the current picture; isfavorite mirrors its state and decides whether a tap
	 * on it deletes or saves the favorite.
	 */
	private ImageButton favorite;
	private boolean isfavorite;
	/**
	 * Action bar that a single tap shows or hides and the show-menu button reveals.
	 */
	private LinearLayout view_menus;
	
	/**
	 * Reads the start page (1-based, since checkPageFill ignores page 0 and below), the position
	 * 0..3 on that page and the page count from the intent, sizes the last page, then builds the
	 * three slots.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
			
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		// initView looks up the buttons, so it needs the content view set first.
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		
		Bundle bundle = this.getIntent().getExtras(); 

		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		// photo 数
		viewGroup.setPageCount(pageCount);
		// 设定最后页数有多少
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// 远程，取得cache
			ArrayList<DalvonixWallpaper> lists = app.getCacheData(pageCount);
			if (lists != null){
				viewGroup.setLastPageSize(lists.size());
			}else{
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// 本地、收藏等模式 一页4张，数量就是最后一页数量
			viewGroup.setLastPageSize((app.getLocalPhotos().size() % 4)==0 ? 4 : (app.getLocalPhotos().size() % 4));
			break;
		}
		jumpToPage(currPage, position);
		
		initAdView();
	}
	
	/**
	 * Drops every slot view and rebuilds the previous, current and next slots around (page,
	 * position) before scrolling to it.
	 */
	void jumpToPage(int page, int position){
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
        addChild(page, position);
        viewGroup.jumpToScreen(page, position);
	}
	
	/**
	 * Order matters: child 0 is the previous slot, child 1 the current and child 2 the next;
	 * scrollToNext, scrollToPrev, quickScreen and onShowImage all rely on this layout.
	 */
	public void addChild(int page, int posi) {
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
	 * Returns a slot view to its empty state: old bitmap cleared, progress bar visible, image
	 * tagged "_off" so a finished load can find it by tag. Example: page 2, position 1 gives view
	 * tag "2_1", image tag "2_1_off" and bar tag "pb_2_1_off".
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_"+page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currentScreen, boolean isRight) {
		// 左右滑动效果
	}
	
	/**
	 * Moves the leftmost view to the right end and retags it for the slot after (page, position).
	 * Example: at page 2, position 3 the moved view becomes page 3, position 0. The delays 0, 1000
	 * and 2000 ms rank the current, next and previous slots when a fallback download is needed.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	/**
	 * Mirror of scrollToNext: the rightmost view moves to the left end and becomes the slot before
	 * (page, position); the previous slot gets the shorter delay here.
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);		
	}
	
	/**
	 * Retags all three slots in place around (page, position) without moving any view, for a jump
	 * rather than a one-step swipe.
	 */
	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen..."+"page:"+page +"position:"+position);
		View view = viewGroup.getChildAt(1);
		setImageTag(view, page, position);
		checkPageFill(page, position, 0);
		
		view = viewGroup.getChildAt(2);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);

		view = viewGroup.getChildAt(0);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e,int position) {
		if(view_menus.getVisibility() == View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}

	// LEFT
	private int prevPage(int page, int posi) {
		// Position 0 wraps to the page before; on page 1 this gives page 0, which checkPageFill
		// then ignores.
		if (posi == 0) {
			return page - 1;
		} else {
			return page;
		}
	}
	// RIGHT
	private int nextPage(int page, int posi) {
		// Position 3 is the last on a page, so the slot after it is on the next page.
		if (posi == 3) {
			return page + 1;
		}else {
			return page;
		}
	}
	// left
	private int prevPosi(int posi) {
		// Example: position 0 wraps to 3, so the slot before page 3, position 0 is page 2,
		// position 3.
		if (posi == 0) {
			return 3;
		} else {
			return posi - 1;
		}
	}
	// right
	private int nextPosi(int posi) {
		if (posi == 3) {
			return 0;
		} else {
			return posi + 1;
		}
	}

	// 检查指定的集团页中否满足填充的条件
	void checkPageFill(int page, int position, int time) {
		// Rejects slots before the first page, such as the wrap from page 1, position 0.
		if (page <= 0 || position < 0) {
			return;
		}
		
		// Routes by app status to the server lists or the local list; any other status loads
		// nothing.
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
	
	private void fetchLocal(int currPage, int position, int time){
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+ currPage + "position:"+position);
		// The local list is cut into pages of four; a short last page leaves later positions
		// empty, so nothing is queued for them.
		List<String> lists = app.createCurrPageData(currPage);
		if (lists!=null && position<lists.size()){			
			// The local URL is rewritten through StringUtil.reDoUrl with "s480" before reading, as
			// in LoadImageThread and shareBitmap.
			String loadURL = StringUtil.reDoUrl(lists.get(position), "s480");
			app.tpe.execute(new FillViewTask(currPage, position, loadURL, time));
		}
	}

	private void fetchRemote(int currPage, int position, int time){
		ArrayList<DalvonixWallpaper> lists = app.getCacheData(currPage);
		// Without the page's list no URL is known, so the list is fetched first and that task
		// schedules the picture load.
		if (lists == null) {
			// 查找缓存,如果没有这个页的数据，本页不显示 目的是为了防止在数据不够的情况将其他页数据也加进来了
			AWLog.i("no list."+currPage);
			app.tpe.execute(new LoadImageListThread(currPage, position, time));
			return;
		} else
		if (position < lists.size()) {
			// 判断指定的page是否已经有了数据，超过数量的不放入队列中
			AWLog.i("has list."+currPage);
			// A position past a short page's list is skipped, so no picture from another page
			// fills the slot.
			String loadURL = lists.get(position).fullpic;
			app.tpe.execute(new FillViewTask(currPage, position, loadURL, time));
		}
	}
	
	/**
	 * Runs on the app's pool: reads the picture through DalvonixTools.readImage and hands it to
	 * the main thread through handlerShowImage.
	 */
	class FillViewTask implements Runnable{
		private int page;
		private int position;
		private String url;
		private int time;
		private ImageView imageView;
		public FillViewTask(int page,int position,String url,int time){
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view tree is read here, not on the pool thread.
			this.imageView = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_on");
		}
		
		@Override
		public void run() {
			// 判断当前页是否已经填满
			// The picture is already shown. When it is the current one (time 0), only the favorite
			// star is refreshed.
			if (imageView != null) {
				/**
				 * 专门用于当前显示页是否被喜欢按钮取消
				 */				
				if (time==0){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = HANDLER_BOOK;
					msg.sendToTarget();
				}
				return;
			}
			
			// A null read still posts a show message, which leaves the placeholder in place, then
			// schedules a delayed download through willLoadImage.
			Bitmap map = DalvonixTools.readImage(context, url);
			if(map==null){
				handlerShowImage(page, position, null);
				willLoadImage(page,position,time);
				return;
			}
			handlerShowImage(page, position, map);
			return;
		}
	}
	
	/**
	 * Downloads one slot's picture through DalvonixTools.cacheImage after a HANDLER_LOAD message;
	 * it checks the pager range before and after the download, since the user may swipe far away
	 * while it runs.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int position;
		public LoadImageThread(int page,int position){
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// 合法的页数范围可以显示一屏以上
			if (viewGroup.isOutWillLoadPageRange(page, position)){
				return;
			}
			
			String realURL = "";
			switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
					if (list!=null && position<list.size()){
						realURL = list.get(position).fullpic;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Example: 10 local photos, page 3, position 1 is index 9 and is loaded;
					// position 2 is index 10 and is skipped.
					if (local == null || (page - 1) * 4 + position >= local.size()){
						return;
					}
					realURL = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
					break;
			}
			// Another task already downloading this URL makes this one return; the URL is removed
			// after the download so a later task may try it again.
			if (DalvonixApp.runUrls.contains(realURL)){
				return;
			}
			DalvonixApp.runUrls.add(realURL);
			Bitmap map = DalvonixTools.cacheImage(context, realURL);
			DalvonixApp.runUrls.remove(realURL);
			if (map == null) {
				return;
			}
			if (viewGroup.isOutWillLoadPageRange(page, position)){
				// 滑动超过3个页数了，这个异步数据不要了
				map.recycle();
				return;
			}
			
			handlerShowImage(page, position, map);
		}		
	}
		
	/* **** HANDLER机制处理 **** */
	final private int HANDLER_LOAD = 1;
	/**
	 * Message codes for imageHandler: HANDLER_LOAD starts a download, HANDLER_SHOW places a
	 * bitmap, HANDLER_BOOK refreshes the star.
	 */
	final private int HANDLER_SHOW = 2;
	final private int HANDLER_BOOK = 7;
	/**
	 * Created with the activity, so its messages run on the main thread, where views may be
	 * touched.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap map;
			switch (msg.what) {
				case HANDLER_LOAD:
					int page = msg.arg1;
					// The slot is checked again when the delayed message arrives, since the pager
					// may have moved on during the delay.
					if (viewGroup.isOutPageRange(page) || viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
						return;
					}
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
					break;
					
				case HANDLER_SHOW:
					map = (Bitmap) msg.obj;
					onShowImage(msg.arg1, msg.arg2, map==null,map);
					break;
				
				case HANDLER_BOOK:
					toggleFavoriteStatus(msg.arg1, msg.arg2);
					break;
			}
		}

	};
	/**
	 * Posts a HANDLER_LOAD after time ms (0, 1000 or 2000 from the scroll callbacks), so the
	 * current slot's download starts first.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = HANDLER_LOAD;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Passes a bitmap, or null for a failed read, from a pool thread to onShowImage on the main
	 * thread.
	 */
	private void handlerShowImage(int page, int posi, Bitmap map) {
		Message msg = imageHandler.obtainMessage();
		msg.what = HANDLER_SHOW;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = map;
		msg.sendToTarget();
	}

	/**
	 * 显示异步图片,同时检查是否有收藏过,只对当前显示的页起作用。
	 * @param page
	 * @param posi
	 * @param isnull
	 * @param bitmap
	 */
	private void onShowImage(int page, int posi, boolean isnull, Bitmap bitmap) {
		// 判断当前页是否已经填满
		ImageView imageView = (ImageView) viewGroup.findViewWithTag(page + "_" + posi + "_off");
		// Only a slot still tagged "_off" for this page and position takes the bitmap; one already
		// shown or retagged for another slot finds no view, and the result is dropped.
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"+page + "_" + posi + "_off");
		if (imageView != null && pbview != null) {
			
			// A null bitmap leaves the progress bar showing and the slot empty.
			if (bitmap == null) {
				imageView.setImageBitmap(null);
			} else {
				pbview.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
				// Marking the image "_on" lets a later FillViewTask see the slot is filled and
				// skip the read.
				imageView.setTag(page + "_" + posi + "_on");
				
				// The middle child's tag, such as "3_1", is split into page 3 and position 1; the
				// star is refreshed only when the shown picture is the current one.
				String src = (String)viewGroup.getChildAt(1).getTag();
				String[] arr = src.split("_");
				int tagPage = Integer.parseInt(arr[0]);
				int tagPosition = Integer.parseInt(arr[1]);
				if (tagPage == page && tagPosition==posi){
					toggleFavoriteStatus(page, posi);
				}
			}
		}
	}

	/**
	 * Despite its name it does not flip anything: it sets the star from whether the picture is
	 * stored under kind 3, the kind the favorite button saves to. In remote mode each call also
	 * stores the picture under kind 4 and logs a ViewPicture entry.
	 */
	private void toggleFavoriteStatus(int page,int posi) {
		ArrayList<String> favos = null;
		switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// 远程的数据要取得cache数据...
				ArrayList<DalvonixWallpaper> lists = app.getCacheData(page);
				// No cached list for the page means the star is left as it was.
				if (lists==null)return;
				
				app.getDb().savePhoto(lists.get(posi).fullpic,4);
				app.getDb().saveOperationLog("ViewPicture", lists.get(posi).fullpic);
				//查找历史记录
				favos = app.getDb().showPhoto(3, lists.get(posi).fullpic);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				favos = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
				break;
		}
		
		// Any stored row under kind 3 for this URL lights the star.
		if (favos != null && favos.size() > 0) {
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
		case R.id.favorite: // 收藏
			String loadURL = "";
			
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:// 远程，取得cache
				// Like share and save, this lookup checks the cached list for null and size.
				ArrayList<DalvonixWallpaper> favList = app.getCacheData(viewGroup.getCurrPage());
				if (favList==null || viewGroup.getPosition() >= favList.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				loadURL = favList.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:// 本地、收藏相册
				List<String> locals = app.createCurrPageData(viewGroup.getCurrPage());
				loadURL = locals.get(viewGroup.getPosition());
				break;
			}
		
			// A favorite already shown is removed; if the delete fails the star stays lit, and the
			// UnFavPicture log is written either way.
			if (isfavorite) {
				// 删除喜欢
				boolean delete = app.getDb().deletePhoto(loadURL, String.valueOf(3));
				if (delete){
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					// 删除失败继续显示原来状态
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				
				// 日志
				app.getDb().saveOperationLog("UnFavPicture", loadURL);
				return;
			}
			
			// 保存项目
			boolean succ = app.getDb().savePhoto(loadURL, 3);
			if (succ) {// 喜欢成功
				favorite.setImageResource(android.R.drawable.btn_star_big_on);
				isfavorite = true;
				DalvonixTools.tolMessage(this, R.string.favorite_succ);
			} else {
				favorite.setImageResource(android.R.drawable.btn_star_big_off);
				isfavorite = false;
				DalvonixTools.tolMessage(this, R.string.favorite_fail);
			}

			// 记入日志
			app.getDb().saveOperationLog("FavPicture", loadURL);
			
			break;
		// Saving and setting the wallpaper download the picture, so they run as AsyncTasks with
		// progress dialogs; share runs on the main thread.
		case R.id.save: // 保存
			new SaveToSdCardTask().execute(0);
			break;
			
		case R.id.share:
			shareBitmap();
			break;
		case R.id.wallpaper: // 设置壁纸
			new SetWallpaperTask().execute(0);			
			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void shareBitmap(){
		DalvonixProp dalvonixProp = app.getProp();
		if (dalvonixProp == null){
			return;
		}
		
		String imagePath = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY://远程
			ArrayList<DalvonixWallpaper> beanList = app.getCacheData(viewGroup
					.getCurrPage());
			if (beanList==null || viewGroup.getPosition() >= beanList.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			imagePath = beanList.get(viewGroup.getPosition()).fullpic;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: //本地
			List<String> lists = app.createCurrPageData(viewGroup.getCurrPage());
			if (lists==null || viewGroup.getPosition() >= lists.size()){
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			imagePath = StringUtil.reDoUrl(lists.get(viewGroup.getPosition()), "s480");
			break;
		}
		Bitmap bitmap = DalvonixTools.readImage(this, imagePath);
		if (bitmap==null){
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		}
		
		String filePath = DalvonixTools.writeBitmap2SDCard(bitmap);
		String url="file://" + filePath; 
		
		Intent share = new Intent(android.content.Intent.ACTION_SEND);  
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
		share.putExtra(Intent.EXTRA_SUBJECT, dalvonixProp.getShare_app_title());
		share.putExtra(Intent.EXTRA_TEXT, dalvonixProp.getShare_app_description());
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));  
		share.setType("image/png");
		startActivity(share);  
		
	}
	
	/**
	 * Sets the current picture as the device wallpaper: dialog 1 shows first, the URL is resolved
	 * off the main thread, and onPostExecute dismisses the dialog and toasts success or failure.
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
			PhotoActivity.this.showDialog(1);
		}

		/**
		 * publishProgress(0) from doInBackground lands here on the main thread, so the change_one
		 * toast is shown there.
		 */
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String fullPhoto = null;
			// 非本地、收藏模式都按远程处理
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> beanList = app.getCacheData(viewGroup.getCurrPage());
				if (beanList==null || viewGroup.getPosition() >= beanList.size()) {
					publishProgress(0);
					return false;
				}
				fullPhoto = beanList.get(viewGroup.getPosition()).fullpic;
			} else {
				List<String> listss = app.createCurrPageData(viewGroup.getCurrPage());
				if (listss==null || viewGroup.getPosition() >= listss.size()) {
					publishProgress(0);
					return false;
				}
				fullPhoto = listss.get(viewGroup.getPosition());
			}
			
			//检测是否有指定的尺寸
			if(StringUtil.isNull(fullPhoto)){
				return false;
			}
			
			// The URL is rewritten for the device's desired wallpaper width; for example, a width
			// of 960 passes "s960" to reDoUrl.
			fullPhoto = StringUtil.reDoUrl(fullPhoto, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap photoBitmap = DalvonixTools.cacheImage(PhotoActivity.this,fullPhoto);
			if (photoBitmap==null){
				publishProgress(0);
				return false;
			}
			
			try {
				PhotoActivity.this.setWallpaper(photoBitmap);
				app.getDb().saveOperationLog("SetPicture", fullPhoto);
				
				tracker.trackEvent("Clicks",  // Category
                        "Set Wallpapers",  // Action
                        fullPhoto,  // Label
                        -1);       // Value
				
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				// The bitmap is recycled in finally, after setWallpaper has used it, on success
				// and on failure alike.
				photoBitmap.recycle();
			}
			return false;
		}
	}
	
	/**
	 * Saves the current picture to external storage and the media store. doInBackground returns 0
	 * when no picture could be found or loaded, 1 when storage is not mounted and 2 when saved,
	 * and onPostExecute maps each code to a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			PhotoActivity.this.showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			
			// Storage is checked before any download, so an unmounted card costs no network work.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			
			String fullPhoto = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY://远程
				ArrayList<DalvonixWallpaper> beanList = app.getCacheData(viewGroup.getCurrPage());
				if (beanList==null || viewGroup.getPosition() >= beanList.size()) {
					return 0;
				}
				fullPhoto = beanList.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: //本地
				List<String> listss = app.createCurrPageData(viewGroup.getCurrPage());
				if (listss==null || viewGroup.getPosition() >= listss.size()){
					return 0;
				}
				fullPhoto = listss.get(viewGroup.getPosition());
				break;
			}
			
			if (StringUtil.isNull(fullPhoto)){
				return 0;
			}
			fullPhoto = StringUtil.reDoUrl(fullPhoto, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap photoBitmap = DalvonixTools.cacheImage(context, fullPhoto);
			if (photoBitmap==null){
				return 0;
			}
			// The bitmap is written and registered before it is recycled; SavePicture is logged
			// only on this path.
			saveImageAndThumbnails(photoBitmap);
			photoBitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", fullPhoto);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer status) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}

			switch (status) {
				case 0:
					DalvonixTools.tolMessage(context, R.string.change_one);
					break;
				case 1:
					new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard)
							.setTitle(R.string.check_sdcard)
							.setPositiveButton(R.string.sure, null).show();
					break;
				case 2:
					DalvonixTools.tolMessage(context, getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
					break;
			
			}
		}
	}
	
	/**
	 * Fetches the server list for one page when no cached list was found, caches it under the page
	 * URL, then schedules the slot's picture load.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int position;
		private int time;
		
		public LoadImageListThread(int page,int position,int time){
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}
			// The page URL is held in runUrls during the fetch, so a second slot on the same page
			// does not fetch the list again.
			DalvonixApp.runUrls.add(url);//必须要的，否则加多了
			ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// An empty or failed list is not cached, so a later slot move will try the fetch
			// again.
			if (list!=null&&list.size()>0){
				DalvonixApp.cache.put(url, list);
			}else{
				return;
			}
			
			//远程数据
			if (page==viewGroup.getPageCount()){
				viewGroup.setLastPageSize(list.size());
			}
			
			// 如果方位小于list的size，则可以更新，否则不需要
			if (position<list.size()){
				willLoadImage(page,position,time);
			}
		}
		
	}

    /**
     * Writes the bitmap through DalvonixTools.writeBitmap2SDCard and registers the file with
     * MediaStore, so gallery apps can list it; the bucket id is taken from the hash of the file
     * path.
     */
    private void saveImageAndThumbnails(Bitmap bitmap) {
    	
    	String saveFilePath = DalvonixTools.writeBitmap2SDCard(bitmap);
        
    	File saveFile = new File(saveFilePath);
		ContentValues values = new ContentValues();
		values.put(Media.TITLE, saveFile.getName());
		values.put(Media.BUCKET_ID, saveFilePath.hashCode());
		values.put(Media.BUCKET_DISPLAY_NAME, saveFile.getName());
		values.put(Media.MIME_TYPE, "image/jpeg");
		values.put(Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(Media.DATA, saveFile.getAbsolutePath());
		getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		
    }
	
	/**
	 * Builds the cancelable progress dialogs shown by showDialog: 1 for setting the wallpaper and
	 * 2 for saving; any other id gives null.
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
	
	private void initAdView(){		
		// AdWhirl配置的过期时间，关闭测试模式
		AdWhirlManager.setConfigExpireTimeout(300000L);
		AdWhirlTargeting.setTestMode(false);

		// *************** 创建ADWHIRL视图 ***********
		// 构造一个AdWhirl layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));// appkey

		// The banner is 320 x 52 dp turned into pixels with rounding; at density 1.5 it is 480 x
		// 78 px.
		final float DENSITY = getResources().getDisplayMetrics().density;

		// 根据AdWhirl's 广告横幅大小计算横幅大小
		int adWhirlHeight = (int) (52 * DENSITY + 0.5f);
		int adWhirlWidth = (int) (320 * DENSITY + 0.5f);

		// AdWhirl的视图layout. 注意在视图中的高度至少为52像素,但是您可以自己调整该视图为水平居中对齐，而不是
		// 整个屏幕的左端
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWhirlWidth, adWhirlHeight);
		// The banner is added over the photo view, pinned to the bottom and centered horizontally.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);//在水平居中对齐
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Wires the favorite, save, share and wallpaper buttons to onClick; the show-menu button is
	 * not wired here.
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
