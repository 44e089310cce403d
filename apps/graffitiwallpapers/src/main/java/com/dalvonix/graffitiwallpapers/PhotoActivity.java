/*
 * A full-screen viewer that shows one picture at a time from a list paged four to a page. The list
 * is remote (launcher, search and category modes) or the local photo list (favorite and history
 * modes), chosen by app.getStatus() at each step. The SinglePictureView always holds three
 * children for the previous, current and next slot, and the pager's scroll callbacks recycle and
 * retag them. Each slot loads through checkPageFill, then fetchRemote or fetchLocal, then
 * FillViewTask on app.tpe. On a miss a delayed WILL_DOWNLOAD_IMAGE starts LoadImageThread, whose
 * bitmap comes back as SHOW_IMAGE on imageHandler. Menu buttons set the wallpaper, save, share or
 * toggle the favourite.
 */
package com.dalvonix.graffitiwallpapers;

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
import com.dalvonix.graffitiwallpapers.data.DalvonixProp;
import com.dalvonix.graffitiwallpapers.data.DalvonixWallpaper;
import com.dalvonix.graffitiwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.graffitiwallpapers.ui.SinglePictureView;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DalvonixTools;
import com.dalvonix.graffitiwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {

	private SinglePictureView viewGroup;
	
	private DalvonixApp app;

	private Context context;

	private LinearLayout view_menus;

	ProgressDialog setWallpaperDialog, saveToSDCardDialog;

	GoogleAnalyticsTracker tracker;

	/**
	 * Mirrors the star button. toggleFavoriteStatus and the favourite click keep the two in step.
	 */
	private boolean isfavorite;

	private ImageButton favorite;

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
		// Bundle.getInt gives 0 for a missing key.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Reads the last page's list to learn how many slots it has. If that list is not
			// cached yet, 1 is assumed, and LoadImageListThread corrects it when it fetches page
			// pageCount.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if(data != null){
				viewGroup.setLastPageSize(data.size());
			}else{
				viewGroup.setLastPageSize(1);
			}
			break;

		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Worked numbers: 9 local photos give 1, and 8 give 4, because a remainder of 0
			// means a full page.
			viewGroup.setLastPageSize(app.getLocalPhotos().size()%4 == 0 ? 4 : app.getLocalPhotos().size()%4);
			break;
		}
		jumpToPage(currPage,position);
		initAdView();
	}
	
	/**
	 * State is set before jumpToScreen, which calls quickScreen to retag the three new children
	 * and start their loads.
	 */
	void jumpToPage(int pageNo,int position) {
		viewGroup.setCurrPage(pageNo);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(pageNo,position);
		viewGroup.jumpToScreen(pageNo,position);
	}
	
	public void addChild(int page, int posi) {
		// Child order is part of the contract: index 0 is previous, 1 is current and 2 is next.
		// scrollToNext, scrollToPrev and onShowImage's getChildAt(1) depend on it. From page 1,
		// slot 0, the previous child is page 0, slot 3, laid out one width left of the start and
		// never loaded.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page,posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}

	/**
	 * 将imageView给tag为"pageNo_posi"
	 * 
	 * @param view
	 * @param page
	 * @param position
	 */
	private void setImageTag(View view, int page, int position) {
		// Retagging resets the image to "_off" and clears its bitmap, so a reused view never shows
		// its old picture. "_on" is set only once a bitmap is shown.
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currScreen, boolean isLeft) {

	}

	@Override
	public void scrollToNext(int currPage, int posi) {
		// The child two behind becomes the new next slot. Moving from page 1, slot 3 to page 2,
		// slot 0, child 0 (page 1, slot 2) is retagged page 2, slot 1 and moved to index 2.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(currPage, posi), nextPosi(posi));

		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// Delays of 0, 1000 and 2000 ms apply only if the disk cache misses. Time 0 also marks the
		// current slot for FillViewTask's favourite check.
		checkPageFill(currPage, posi, 0);
		checkPageFill(nextPage(currPage, posi), nextPosi(posi), 1000);
		checkPageFill(prevPage(currPage, posi), prevPosi(posi), 2000);
	}

	@Override
	public void scrollToPrev(int currPage, int posi) {
		// Mirror of scrollToNext: the child two ahead becomes the new previous slot at index 0.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currPage, posi), prevPosi(posi));

		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(currPage, posi, 0);
		checkPageFill(prevPage(currPage, posi), prevPosi(posi), 1000);
		checkPageFill(nextPage(currPage, posi), nextPosi(posi), 2000);
	}

	@Override
	public void quickScreen(int currPage, int posi) {
		AWLog.i("quickScreen...page:" + currPage + "position:" + posi);
		// A jump can land far away, so all three children are retagged and not rotated.
		View view = viewGroup.getChildAt(1);
		setImageTag(view, currPage, posi);
		checkPageFill(currPage, posi, 0);

		view = viewGroup.getChildAt(2);
		setImageTag(view, nextPage(currPage, posi), nextPosi(posi));
		checkPageFill(nextPage(currPage, posi), nextPosi(posi), 1000);

		view = viewGroup.getChildAt(0);
		setImageTag(view, prevPage(currPage, posi), prevPosi(posi));
		checkPageFill(prevPage(currPage, posi), prevPosi(posi), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * listview的第几页，以及第几个图片
	 * 
	 * @param page
	 * @param position
	 */
	void checkPageFill(int page, int position, int time) {
		// Drops the slot before page 1 made by prevPage. Slots past the end are dropped later by
		// list size checks.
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
	 * 获取本地文件
	 * 
	 * @param page  当前page所在分类的第几页，如1，2，3...
	 * @param posi  页面上的第几个图片，如0，1，2，3...(一页四个图片，如果共五个图片则第二页只有一个图，posi=0)
	 * @param time
	 */
	private void fetchLocal(int page, int posi, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + posi);
		List<String> data = app.createCurrPageData(page);
		// A short last page has fewer entries than four, so posi beyond its size is skipped.
		if (data != null && posi < data.size()) {
			// The s480 form is the same one LoadImageThread and shareBitmap use, so all three
			// refer to one file.
			String url = StringUtil.reDoUrl(data.get(posi),
					"s480");
			app.tpe.execute(new FillViewTask(page, posi, url, time));
		}
	}
	
	/**
	 * 获取服务器图片
	 * 
	 * @param page  当前page所在分类的第几页，如1，2，3...
	 * @param posi  页面上的第几个图片，如0，1，2，3...(一页四个图片，如果共五个图片则第二页只有一个图，posi=0)
	 * @param time
	 */
	private void fetchRemote(int page, int posi, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// With no list for this page yet, the list is fetched first, and its thread schedules the
		// delayed download for this slot directly.
		if (beans == null) {
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread(page, posi,time));
		} else {
			if (posi < beans.size()) {
				AWLog.i("has list."+page);
				String url = beans.get(posi).fullpic;
				app.tpe.execute(new FillViewTask(page, posi, url, time));
			}
		}
	}

	/**
	 * Created on the UI thread, so pool threads reach the views only through messages sent here.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// 延迟加载图片
				int _page = msg.arg1;
				// Tested again on arrival because the user may have moved during the delay. Only
				// pages within one of currPage load, whatever the slot.
				if(!viewGroup.isOutPageRange(_page)
						&& !viewGroup.isOutWillLoadPageRange(_page,msg.arg2)){
					app.tpe.execute(new LoadImageThread(_page,msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2,bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1,msg.arg2);
				break;
			}
		}
	};
	
	/**
	 * Posts WILL_DOWNLOAD_IMAGE after time ms; by then the pager may have moved, which the handler
	 * checks.
	 */
	private void willLoadImage(int pageNo, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = pageNo;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	private void handlerShowImage(int pageNo,int position,Bitmap image){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = pageNo;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	/**
	 * 1.加载图像  2.判断是否是收藏  3.隐藏进度条
	 * 
	 * @param pageNo
	 * @param position 每页点位置
	 * @param discolor
	 * @param bitmap
	 */
	private void onShowImage(int pageNo, int position, boolean discolor, Bitmap bitmap) {
		// Looks up by "_off" tags, so a view already showing a picture, or retagged to another
		// slot, is not found and the result is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(pageNo
				+ "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ pageNo + "_" + position + "_off");
		// viewgroup的页面已切换则imageview==null
		if (imageview == null || pbview == null) {
			return;
		}

		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			// The "_on" tag lets FillViewTask skip reloading this slot later.
			imageview.setTag(pageNo + "_" + position + "_on");
			
			//根据当前tag，判断是否是收藏.favorite
			String[] tags = ((String)viewGroup.getChildAt(1).getTag()).split("_");
			int _page = Integer.parseInt(tags[0]);
			int _position = Integer.parseInt(tags[1]);
			if(_page == pageNo && _position == position)
				toggleFavoriteStatus(pageNo,position);
		} else {
			imageview.setImageBitmap(null);
		}
	}
	
	/**
	 * Despite its name it only reads the favourite state. In the remote modes it also saves the
	 * picture under 4 and writes a ViewPicture log each time. Status is looked up with 3, the
	 * number the favourite button saves and deletes with.
	 */
	private void toggleFavoriteStatus(int pageNo, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(pageNo);
			// With no list cached the star keeps its previous look.
			if (beans == null) {
				return;
			}
			app.getDb().savePhoto(beans.get(posi).fullpic,
					4);
			app.getDb().saveOperationLog("ViewPicture",beans.get(posi).fullpic);
			locadata = app.getDb().showPhoto(3,
					beans.get(posi).fullpic);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> pageData = app.createCurrPageData(pageNo);
			locadata = app.getDb().showPhoto(3,
					pageData.get(posi));
			break;
		}

		// Any matching row turns the star on.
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
		case R.id.wallpaper:// 设置
			// The execute argument is not read by doInBackground.
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save:// 保存到SDCard
			new SaveToSdCardTask()
					.execute(0);
			break;
		case R.id.share:// 分享
			shareBitmap();
			break;
		case R.id.favorite:// 收藏
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				// If the list is missing or the slot is past its end, a toast asks for another
				// picture.
				if(list == null || viewGroup.getPosition()>=list.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				DalvonixWallpaper bean = list.get(viewGroup.getPosition());
				url = bean.fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> pageData = app.createCurrPageData(viewGroup.getCurrPage());
				url = pageData.get(viewGroup.getPosition());
				break;
			}
			if (isfavorite) {
				// If the delete fails the star stays on. The UnFavPicture log is written either
				// way.
				if(app.getDb().deletePhoto(url, String.valueOf(3))){
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture",url);
			} else {
				// savePhoto's result decides the star and the toast. The FavPicture log is written
				// either way.
				if (app.getDb().savePhoto(url, 3)) {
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
		}
	}
	
	private void shareBitmap() {
		// When getProp returns null the share button does nothing.
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			Bitmap bitmap = null;
			String current = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if(list == null || viewGroup.getPosition()>=list.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				DalvonixWallpaper bean = list.get(viewGroup.getPosition());
				current = bean.fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> pageData = app.createCurrPageData(viewGroup.getCurrPage());
				if(pageData == null || viewGroup.getPosition()>=pageData.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				// The viewer caches local pictures at s480 (fetchLocal).
				current = StringUtil.reDoUrl(pageData.get(viewGroup.getPosition()), "s480");
				break;
			}
			// readImage is the same call FillViewTask tries before downloading; a null result
			// shows change_one and nothing is shared.
			bitmap = DalvonixTools.readImage(this, current);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			
			// A copy is written to external storage and shared as a file URI, since another app
			// receives it.
			current = DalvonixTools.writeBitmap2SDCard(bitmap);
			current = "file://" + current;
			Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        intent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
	        intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
	        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(current));
	        intent.setType("image/png");
	        startActivity(intent);
		}
	}
	
	/**
	 * Fetches one page's picture list, caches it by its URL, and then schedules the delayed
	 * download for the slot that asked.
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
			// runUrls holds URLs in flight. A request for a URL already in flight returns at once,
			// so only the first caller's slot is scheduled from this fetch.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> beans = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// A null or empty list is not cached, so a later checkPageFill tries again.
			if (beans != null && beans.size() > 0) {
				DalvonixApp.cache.put(url, beans);
				// Corrects the 1 that onCreate assumed when the last page's list was not yet
				// cached.
				if (page == viewGroup.getPageCount()) {
					viewGroup.setLastPageSize(beans.size());
				}
				if (position < beans.size()) {
					willLoadImage(page, position, time);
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

		@Override
		public void run() {
			// Checked before and after the download, since the user may move away during the
			// network wait. A bitmap no longer wanted is recycled rather than shown.
			if(viewGroup.isOutWillLoadPageRange(page,position))
				return ;
			
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean!=null && position<bean.size()){
					url = bean.get(position).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Worked numbers: page 2, position 1 is index (2-1)*4+1 = 5, so with 5 local
				// photos the load stops.
				if (local == null || (page - 1) * 4 + position >= local.size())
					return ;
				List<String> data = app.createCurrPageData(page);
				String path = data.get(position);
				url = StringUtil.reDoUrl(path, "s480");
				break;
			}
			// runUrls is the same set LoadImageListThread uses for list URLs, so one image URL is
			// never downloaded twice at once.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap == null) {
				return;
			}
			if(viewGroup.isOutWillLoadPageRange(page,position))
				bitmap.recycle();
			else
				handlerShowImage(page,position,bitmap);
		}
	}
	
	// 先获取list，然后加载图片。
	// 设计：每个图片分配一个ImageView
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
			// Built on the UI thread, so the view tree is read here and not in run().
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			if (shown) {// 原图已显示过。
				if (time == 0) { // 只检验当前图片的收藏状态
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else{
				// On a miss a null SHOW_IMAGE clears the slot first, then the download is
				// scheduled after time ms.
				Bitmap bitmap =  DalvonixTools.readImage(context, url);
				if (bitmap == null) {
					handlerShowImage(page,position,null);
					willLoadImage(page,position,time);
				}else{
					handlerShowImage(page,position,bitmap);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Ids 1 and 2 match the showDialog calls in the two tasks' onPreExecute.
		case 1:// 设置壁纸
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog
					.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case 2:// 保存到SDCard
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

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

		protected void onPreExecute() {
			showDialog(1);
		}

		protected void onProgressUpdate(Integer... progress) {
			// Every publishProgress in doInBackground lands here on the UI thread as a change_one
			// toast.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			String current = "";
			// Modes are told apart by exclusion here: any status other than favorite or history
			// takes the cached remote list.
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null||viewGroup.getPosition()>=beans.size()) {
					publishProgress(0);
					return false;
				}
				DalvonixWallpaper bean = beans.get(viewGroup.getPosition());
				current = bean.fullpic;
			} else {
				List<String> pageData = app.createCurrPageData(viewGroup.getCurrPage());
				if (pageData == null||viewGroup.getPosition()>=pageData.size()) {
					publishProgress(0);
					return false;
				}
				current = pageData.get(viewGroup.getPosition());
			}
			if (StringUtil.isNull(current)) {
				return false;
			}
			
			// Asks for the size that matches the wallpaper's desired minimum width: 960 gives
			// "s960".
			current = StringUtil.reDoUrl(current, "s"+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(context, current);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			try {
				// The log and tracker run only if setWallpaper succeeds. The finally block
				// recycles the bitmap in every case.
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture",current);
				tracker.trackEvent("Clicks", "Set Wallpapers", current, -1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				bitmap.recycle();
			}
			return true;
		}
	}

	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			// Result codes: 0 means no picture, 1 means no mounted storage, 2 means saved.
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:// 没有SDCard
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)
						+ " " + DalvonixApp.APPNAME);
				break;
			}
		}

		protected void onPreExecute() {
			showDialog(2);
		}

		// 检查SDCard状态 / Check state of SDCard
		@Override
		protected Integer doInBackground(Integer... arg0) {

			// Checked first, so nothing is downloaded when storage is not mounted.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;// 没有SDCard
			}

			String current = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null||viewGroup.getPosition()>=beans.size()) {
					return 0;
				}
				DalvonixWallpaper bean = beans.get(viewGroup.getPosition());
				current = bean.fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> pageData = app.createCurrPageData(viewGroup.getCurrPage());
				if (pageData == null||viewGroup.getPosition()>=pageData.size()) {
					return 0;
				}
				current = pageData.get(viewGroup.getPosition());
				break;
			}
			if (StringUtil.isNull(current)) {
				return 0;
			}

			current = StringUtil.reDoUrl(current, "s"+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(context, current);
			if (bitmap == null) {
				return 0;
			}
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture",current);
			return 2;
		}
	}

	/**
	 * 将图片保存到SDCard并登记到媒体库
	 * 
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm) {

		// Writes the file, then adds it to the MediaStore so gallery apps list it. The bucket id
		// is the path's hash.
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
	 * nextPage and nextPosi walk slots in order across pages, so (2,3) goes to (3,0). prevPage and
	 * prevPosi go the other way, so (2,0) goes to (1,3). Neither checks the bounds, which
	 * checkPageFill and the list sizes enforce.
	 */
	private int nextPage(int pageNo, int position) {
		if (position == 3) { // 0,1,2,3,0
			pageNo++;
		}
		return pageNo;
	}

	private int prevPage(int pageNo, int position) {
		if (position == 0) {
			pageNo--;
		}
		return pageNo;
	}

	/**
	 * 获取下一个位置，页末则回到下一页的起始位置
	 * 
	 * @param position
	 * @return
	 */
	private int nextPosi(int position) {
		if (position == 3) {
			return 0;
		}
		return position + 1;
	}

	/**
	 * 获取上一个位置，页首则回到上一页的末尾位置
	 * 
	 * @param position
	 * @return
	 */
	// 0,1,2,3,3
	private int prevPosi(int position) {
		if (position == 0) {
			position = 3;
		} else {// 1,2,3
			position--;
		}
		return position;
	}
	
	/**
	 * 初始化AdWhirl广告显示
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); // 5 minutes

		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adView = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		final float DENSITY = getResources().getDisplayMetrics().density;
		// 320x52 dp converted to pixels with rounding: density 1.5 gives 480x78.
		int w = (int) (320 * DENSITY + 0.5f);
		int h = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
				h);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adView, params);
		layout.invalidate();
	}
	
	/**
	 * Runs before the pager is looked up. The favourite, save, share and wallpaper buttons all
	 * route to onClick.
	 */
	private void initView(){
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
	}
}
