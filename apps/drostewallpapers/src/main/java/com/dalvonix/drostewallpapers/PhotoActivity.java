/*
 * Shows one wallpaper at a time from listings paged in fours, with set-as-wallpaper, save, share
 * and favorite actions. The SinglePictureView holds three recycled children, previous, current and
 * next, each tagged "page_posi". When the user scrolls, the child that leaves is moved to the
 * other end and retagged, and checkPageFill loads a picture for each slot. Launcher, search and
 * category modes take pictures from the app's cached page lists and fetch a missing list on
 * app.tpe; favorite and history modes use app.createCurrPageData. Worker runnables post bitmaps to
 * imageHandler so they are applied on the UI thread, and app.runUrls stops one URL being fetched
 * twice at the same time.
 */
package com.dalvonix.drostewallpapers;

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
import com.dalvonix.drostewallpapers.data.DalvonixProp;
import com.dalvonix.drostewallpapers.data.DalvonixWallpaper;
import com.dalvonix.drostewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.drostewallpapers.ui.SinglePictureView;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DalvonixTools;
import com.dalvonix.drostewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {
	private DalvonixApp app;
	
	private ImageButton favorite;
	/**
	 * Mirrors the star shown for the current picture; the favorite button reads it to choose
	 * between deleting and saving.
	 */
	private boolean isfavorite;
	private SinglePictureView viewGroup;			//单图视图
	
	/**
	 * Shown or hidden by single taps on the picture.
	 */
	private LinearLayout view_menus;				//底部
	
	private Context context;
	
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		
		tracker = GoogleAnalyticsTracker.getInstance();
		
		context = this;
		setContentView(R.layout.photoview);
		
		initView();
		
		viewGroup = (SinglePictureView)findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		// The starting intent must carry extras; getExtras() returns null without them, and the
		// getInt calls would then throw.
		Bundle bundle = getIntent().getExtras();
		int pos = bundle.getInt("position");//第pos张图
		int pCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");	//当前页处在的页面 = 1, 2, 3 ...
		
		//以UI界面显示的分页标准为准～
		viewGroup.setPageCount(pCount);
		
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:{
			
			// In the remote modes the size of the last page is the size of its cached list, or 1
			// while that list is not cached; LoadImageListThread corrects it once the page
			// arrives.
			ArrayList<DalvonixWallpaper> list = app.getCacheData(pCount);
			if(list!=null)
				viewGroup.setLastPageSize(list.size());
			else
				viewGroup.setLastPageSize(1);
		};break;
		
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:{
			// Derived from the number of local photos modulo 4, where 0 means a full page. For
			// example, 10 photos give 2 and 8 give 4.
			viewGroup.setLastPageSize((app.getLocalPhotos().size()%4==0)?4:(app.getLocalPhotos().size()%4));
		};break;
		default:
			break;
		}
		
		jumpToPage(currPage, pos);
		
		initAdView();
	}
	
	
	//---------------------------------------------------------------------------
	//  				<设置初始的Page及Position>
	//---------------------------------------------------------------------------
	void jumpToPage(int page, int posi) {
		// Page and position are stored before the children are rebuilt, so the view group's range
		// checks already see the new current slot. For example, page 2 position 0 yields children
		// (1,3), (2,0) and (2,1).
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(posi);
		viewGroup.removeAllViews();
		addChild(page, posi);
		viewGroup.jumpToScreen(page, posi);
	}
	
	//---------------------------------------------------------------------------
	//  				<SinglePictureView操作函数>
	//---------------------------------------------------------------------------
	public void addChild(int page, int posi) {
		// The order fixes the indexes: child 0 is previous, 1 current and 2 next, which
		// scrollToNext, scrollToPrev, quickScreen and onShowImage all rely on. At page 1 position
		// 0 the previous slot is page 0, which checkPageFill ignores.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}
	
	public void addViewToViewGroup(int cur_page, int cur_posi) {
		// Each slot gets a freshly inflated layout; setImageTag then tags it and puts it into its
		// loading state.
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, cur_page, cur_posi);
		
		viewGroup.addView(view);
	}
	
	//---------------------------------------------------------------------------
	//  				<SinglePictureView回调函数>
	//---------------------------------------------------------------------------
	@Override
	public void onScreenChange(int currentPage, boolean isDrector) {
	}

	@Override
	public void scrollToNext(int cur_page, int cur_posi) {
		View view;
		// The given page and position are the new current slot. The old previous child at index 0
		// is reused as the new next one, so moving to (1,3) retags that child as (2,0) and appends
		// it.
		view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(cur_page, cur_posi), nextPosi(cur_posi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view,2);
		
		// The delays only affect downloads queued through willLoadImage, so the current picture is
		// fetched first, then the one ahead, then the one behind. A delay of 0 also marks the
		// current slot, which FillViewTask uses to refresh the star.
		checkPageFill(cur_page, cur_posi, 0);
		checkPageFill(nextPage(cur_page, cur_posi), nextPosi(cur_posi), 1000);
		checkPageFill(prevPage(cur_page, cur_posi), prevPosi(cur_posi), 2000);
	}
	
	@Override
	public void scrollToPrev(int cur_page, int cur_posi) {
		View view;
		// This mirrors scrollToNext: the old next child at index 2 is retagged as the new previous
		// one and moved to the front.
		view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(cur_page, cur_posi), prevPosi(cur_posi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view,0);
		
		checkPageFill(cur_page, cur_posi, 0);
		checkPageFill(prevPage(cur_page, cur_posi), prevPosi(cur_posi), 1000);
		checkPageFill(nextPage(cur_page, cur_posi), nextPosi(cur_posi), 2000);
	}
	
	public void quickScreen(int cur_page, int cur_posi) {
		// 中间page
		AWLog.i( "quickScreen...page:" + cur_page + "position:" + cur_posi);
		// All three children are retagged in place without being reordered, so every slot restarts
		// loading.
		setImageTag(viewGroup.getChildAt(1), cur_page, cur_posi);
		checkPageFill(cur_page, cur_posi, 0);
		
		// 右边page
		setImageTag(viewGroup.getChildAt(2), nextPage(cur_page, cur_posi), nextPosi(cur_posi));
		checkPageFill(nextPage(cur_page, cur_posi), nextPosi(cur_posi), 1000);
		
		// 左边page
		setImageTag(viewGroup.getChildAt(0), prevPage(cur_page, cur_posi), prevPosi(cur_posi));
		checkPageFill(prevPage(cur_page, cur_posi), prevPosi(cur_posi), 2000);
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e, int pageIndex) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		}else {
			view_menus.setVisibility(View.GONE);
		}
	}
	
	void checkPageFill(int page, int posi, int delay) {
		// Page 0, the slot before the first picture, and negative positions stand for no picture,
		// so nothing is loaded for them.
		if(page>0&&posi>=0) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:{
				fetchRemote(page, posi, delay);
			};break;
			
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:{
				fetchLocal(page, posi, delay);
			};break;
			default:
				break;
			}
		}
	}
	
	private void fetchLocal(int page, int posi, int delay) {
		AWLog.i( ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + posi);
		List<String> list = app.createCurrPageData(page);
	
		if(list==null)
			return ;
		// The last local page can be short, so a position beyond its list is skipped.
		if(posi<list.size()) {
			String url=list.get(posi);
			url = StringUtil.reDoUrl(url, "s480");
			app.tpe.execute(new FillViewTask(page, posi, url, delay));
		}
	}
	
	
	private void fetchRemote(int page, int posi, int delay) {
		ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
		// With no cached list, the list is fetched first and the picture is queued afterwards;
		// with a list, FillViewTask reads the picture or schedules its download.
		if(list==null) {
			AWLog.i( "no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, delay));
		} else if(posi<list.size()) {
			AWLog.i( "has list." + page);
			String url=list.get(posi).fullpic;
			app.tpe.execute(new FillViewTask(page, posi, url, delay));
		}
	}
	
	
	class LoadImageListThread implements Runnable {
		private int page;
		private int position;
		private int time;

		public LoadImageListThread(int page, int position, int time) {
			this.page=page;
			this.position=position;
			this.time=time;
		}
		
		@Override
		public void run() {
			String url=app.currURL(page);
			
			// While another thread is fetching the same page list this run simply returns, and the
			// slot is not retried from here.
			if(!app.runUrls.contains(url)) {
				app.runUrls.add(url);
				// 加载列表
				ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList(url);
				app.runUrls.remove(url);
				
				if(list!=null && list.size()>0) {
					app.cache.put(url, list);
					// Only the last page can hold fewer than four pictures, so its real size is
					// passed to the view group.
					if(page==viewGroup.getPageCount()){
						viewGroup.setLastPageSize(list.size());
					}
					// The picture request is sent through the handler so its range checks run on
					// the UI thread after the delay.
					if(position<list.size())
						willLoadImage(page, position, time);
				}
			}
		}
	}
	
	private void willLoadImage(int page, int posi, int delay) {
		// The page and position travel in arg1 and arg2. The handler was created on the UI thread,
		// so pool threads can call this method safely.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, delay);
	}

	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page=page;
			this.position=position;
		}

		@Override
		public void run() {
			// The user may have scrolled away since this load was queued, so slots outside the
			// load range are dropped.
			if(viewGroup.isOutWillLoadPageRange(page, position))
				return;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:{
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					url = bean.get(position).fullpic;
				}
			}
				break;

			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// This is the slot's overall index: page 3 position 1 gives (3-1)*4+1 = 9, which
				// is skipped when there are 9 or fewer local photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				List<String> list = app.createCurrPageData(page);
				String uPicPath = list.get(position);
				uPicPath = StringUtil.reDoUrl(uPicPath, "s480");
				url = uPicPath;
				}
				break;
			}

			if(!app.runUrls.contains(url)) {
				app.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				app.runUrls.remove(url);
				
				if(bitmap!=null) {
					// The range is checked again after the download. A picture for a slot that has
					// been scrolled past is recycled rather than shown.
					if(viewGroup.isOutWillLoadPageRange(page, position)) {
						bitmap.recycle();
					} else {
						handlerShowImage(page, position, bitmap);
					}
				}
			}
		}
	}
	
	private void handlerShowImage(int page, int posi, Bitmap bitmap) {
		// The message is sent at once; a null bitmap means the picture could not be read, and
		// onShowImage clears the slot.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = bitmap;
		msg.sendToTarget();
	}
	
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:{
				int page = msg.arg1;
				int posi = msg.arg2;
				// Delayed requests for slots that the user has scrolled past are dropped here,
				// before any download is queued.
				if(!viewGroup.isOutPageRange(page)) {
					if(!viewGroup.isOutWillLoadPageRange(page, posi)) 
						app.tpe.execute(new LoadImageThread(page, posi));
				} 
			}break;
			
			case DalvonixApp.SHOW_IMAGE:{
				final Bitmap bitmap = (Bitmap)msg.obj;
				final int page = msg.arg1;
				final int posi = msg.arg2;
				onShowImage(page, posi, bitmap==null?true:false, bitmap);
			}break;
			
			// FillViewTask sends this for the current slot when its picture is already shown, so
			// that only the star is refreshed.
			case DalvonixApp.CHANGE_PICTURE_STATUE: {
				int page = msg.arg1;
				int posi = msg.arg2;
				toggleFavoriteStatus(page, posi);
			};break;
			}
		};
	};

	private void onShowImage(int page, int position, boolean color, Bitmap bitmap) {
		// The views are looked up by their "_off" tags, so a slot that has been filled ("_on") or
		// retagged for another picture does not match, and the late result is ignored.
		ImageView iv = (ImageView)viewGroup.findViewWithTag(page+"_"+position+"_off");
		ProgressBar pb = (ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		
		if (iv!=null && pb != null) {
			if(bitmap!=null) {
				pb.setVisibility(View.GONE);		//去掉progressbar
				iv.setImageBitmap(bitmap);
				// The "_on" tag marks the slot as filled, so later FillViewTasks for it skip
				// reading.
				iv.setTag(page+"_"+position+"_on");
				
				// Child 1 is the current slot; its tag "2_3" means page 2, position 3. The star is
				// refreshed only when this result is for that slot.
				String tag = (String)viewGroup.getChildAt(1).getTag();
				String[] tags = tag.split("_");
				int currentPage = Integer.parseInt(tags[0]);
				int currentPosi = Integer.parseInt(tags[1]);
				
				if(currentPage==page&&currentPosi==position){  //当前图片 才设置收藏状态
					toggleFavoriteStatus(page, position);
				}
			} else {
				// The progress bar stays visible and the tag stays "_off", so a later download can
				// still fill the slot.
				iv.setImageBitmap(null);  //设置为默认图
			}
		}
	}
	
	/**
	 * Sets the star from the database rather than flipping it: a non-empty showPhoto(3, url)
	 * result, the type that the favorite button saves and deletes, turns it on.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> locadata = null;
		
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> beans=app.getCacheData(page);
			if(beans!=null){
				// In the remote modes each call also stores the picture with type 4 and logs
				// "ViewPicture", so this runs whenever the current picture is shown or refreshed.
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			} else {
				return;
			}
		}
		break;

		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: 
			List<String> list=app.createCurrPageData(page);
			String fullpic=list.get(posi);
			locadata = app.getDb().showPhoto(3, fullpic);
			break;
		}
		if (locadata!=null&&locadata.size()>0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	
	private int nextPage(int page, int posi) {
		// Pages hold positions 0 to 3, so the slot after (2,3) is (3,0), and prevPage and prevPosi
		// take (2,0) back to (1,3).
		return posi==3? (page+1):page;
	}
	
	private int nextPosi(int posi) {
		return posi==3?0:(posi+1);
	}
	
	private int prevPage(int page, int posi) {
		return posi==0? (page-1):page;
	}

	private int prevPosi(int posi) {
		return posi==0?3:(posi-1);
	}
	
	private void setImageTag(View view, int page, int posi) {
		// Puts a recycled child into the loading state for its new slot. Clearing the bitmap keeps
		// the old picture from showing, and the "_off" tags let onShowImage find the child again.
		view.setTag(page+"_"+posi);
		ImageView iv = (ImageView)view.findViewById(R.id.img0);
		iv.setBackgroundColor(R.drawable.imageback);
		iv.setImageBitmap(null);
		iv.setTag(page+"_"+posi+"_off");
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.process0);
		pb.setTag("pb_"+page+"_"+posi+"_off");
		pb.setVisibility(View.VISIBLE);
	}
	
	
	//---------------------------------------------------------------------------
	//  				<保存和设置壁纸>
	//---------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Every action works on the current slot, taken from viewGroup.getCurrPage() and
		// getPosition().
		switch (v.getId()) {
		case R.id.wallpaper: //设置图片为壁纸
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save: //保存图片
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share: //分享图片
			shareBitmap();
			break;
		case R.id.favorite:
			String fullpic = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:{
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
					// The current slot may have no cached entry yet, for example while its page
					// list is still loading.
					if (beans == null || viewGroup.getPosition() >= beans.size()) {
						DalvonixTools.tolMessage(this, R.string.change_one);
						return;
					}
					fullpic = beans.get(viewGroup.getPosition()).fullpic;
				}
				break;

			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:{
					List<String> list=app.createCurrPageData(viewGroup.getCurrPage());
					fullpic=list.get(viewGroup.getPosition());
				}
				break;
			}
			
			// The star follows the database result: a failed delete leaves it on and a failed save
			// leaves it off. The operation is logged either way.
			if (isfavorite) {
				boolean success = app.getDb().deletePhoto(fullpic, String.valueOf(3));
				if (success) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", fullpic);
			}else {
				boolean ret = app.getDb().savePhoto(fullpic, 3);
				if (ret) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				}else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools.tolMessage(this, R.string.favorite_fail);
				}
				app.getDb().saveOperationLog("FavPicture", fullpic);
			}
			break;
		case R.id.showmenu: // 显示
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void initView() {
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}
	
	/**
	 * showDialog(1) runs on the UI thread first. The background step finds the current picture,
	 * fetches it at the desired wallpaper width and sets it, and onPostExecute dismisses the
	 * dialog and shows a toast. A missing picture shows change_one through publishProgress in
	 * addition to the failure toast.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog!=null)
			{
				if(setWallpaperDialog.isShowing())
					setWallpaperDialog.dismiss();
			}
			if(result)
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			else
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
			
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
			String url ="";
			if(app.getStatus()==DalvonixApp.APP_STATUS_FAVORITE
					||app.getStatus()==DalvonixApp.APP_STATUS_HISTORY) {
				List<String> list=app.createCurrPageData(viewGroup.getCurrPage());
				if(list!=null && viewGroup.getPosition()<list.size()) {
					url=list.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if(list!=null && viewGroup.getPosition()<list.size()) {
					url=list.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}
			
			if(StringUtil.isNull(url))
				return false;
			
			// The size argument is "s" followed by the desired minimum wallpaper width in pixels,
			// for example "s960".
			url=StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap==null) {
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
				// The bitmap is recycled whether setWallpaper succeeds or throws.
				bitmap.recycle();
			}
			
		}
	}
	 
	ProgressDialog saveToSDCardDialog,setWallpaperDialog;
	 
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Ids 1 and 2 match the showDialog calls in the two tasks. The dialogs are kept in fields
		// so that onPostExecute can dismiss them, and because the activity creates a managed
		// dialog once per id, the fields keep the first dialog made.
		Dialog dialog = null;
		switch (id)
		{
		case 1:
			{
				setWallpaperDialog = new ProgressDialog(this);
				setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
				setWallpaperDialog.setIndeterminate(true);
				setWallpaperDialog.setCancelable(true);
				dialog = setWallpaperDialog;
			}break;
		case 2:
			{
				saveToSDCardDialog = new ProgressDialog(this);
				saveToSDCardDialog.setMessage(getString(R.string.savepicing));
				saveToSDCardDialog.setIndeterminate(true);
				saveToSDCardDialog.setCancelable(true);
				dialog = saveToSDCardDialog;
			}break;
		default:
			break;
		}
		return dialog;
	}
	 
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// sd不可用
				return 1;
			} else {// sd可用
				// 取得当前要使用的壁纸的连接
				String url = null;
				
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
					if(list!=null && viewGroup.getPosition()<list.size()) {
						url=list.get(viewGroup.getPosition()).fullpic;
					} else {
						return 0;
					}
				}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY: {
					List<String> list=app.createCurrPageData(viewGroup.getCurrPage());
					if(list!=null && viewGroup.getPosition()<list.size()) {
						url=list.get(viewGroup.getPosition());
					} else {
						return 0;
					}
				}
					break;
				default:
					break;
				}
				
				if(StringUtil.isNull(url))
					return 0;
				
				url=StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if(bitmap == null) {
					return 0;
				}else {
					// The bitmap is recycled only after it has been written and registered.
					saveImageAndThumbnails(bitmap);
					bitmap.recycle();
					app.getDb().saveOperationLog("SavePicture", url);
					return 2;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog!=null)
			{
				if(saveToSDCardDialog.isShowing())
					saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 0:{
					DalvonixTools.tolMessage(context, R.string.change_one);
				}
				break;
			case 1:{
					new AlertDialog.Builder(PhotoActivity.this)
					.setIcon(R.drawable.sdcard) 
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure, null)
					.show();
				}break;
			case 2:{
					DalvonixTools.tolMessage(context, getString(R.string.save_success)+ " "+ DalvonixApp.APPNAME);
				}
				break;
			}
		}

	}
	
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		// The share subject and text come from prop, so without it nothing is shared.
		if (prop==null) {
			return;
		}
		
		String url = null;
		
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
			if(list!=null && viewGroup.getPosition()<list.size()) {
				url=list.get(viewGroup.getPosition()).fullpic;
			} else {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
		}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			List<String> list=app.createCurrPageData(viewGroup.getCurrPage());
			if(list!=null && viewGroup.getPosition()<list.size()) {
				// The local viewer caches the picture under its s480 address.
				url=StringUtil.reDoUrl(list.get(viewGroup.getPosition()), "s480");
			} else {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
		}
			break;
		default:
			break;
		}

		Bitmap bitmap = DalvonixTools.readImage(this, url);
		if(bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
		} else {
			url = DalvonixTools.writeBitmap2SDCard(bitmap);
			final String s = "file://" + url;
			
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT,prop.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse(s));

			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}

	private void saveImageAndThumbnails(Bitmap bm) {
		// Inserting the file's path into MediaStore lets gallery apps list it; the bucket id is
		// the hash of that path.
		String cachePath = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(cachePath);
		
		ContentValues values = new ContentValues();  
        values.put(MediaStore.Images.ImageColumns.TITLE, f.getName());  
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, cachePath.hashCode());  
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getName());  
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");  
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);  
          
        values.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());  
        ContentResolver cr = getContentResolver();  
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
	}
	
	private void initAdView() {
		// Ad configuration expires after 1000*60*5 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		String publisherId = this.getString(R.string.adwhirl_key);
		final int adWidth = 320;
		final int adHeight = 52;
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, publisherId);
		// The ad size is converted from dp to pixels with rounding: at a density of 1.5, 320x52
		// becomes 480x78.
		int adWhirlWidth = (int) (adWidth * DENSITY + 0.5f);
		int adWhirlHeight = (int) (adHeight * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWhirlWidth, adWhirlHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout rl = (RelativeLayout) (this
				.findViewById(R.id.photoview));
		rl.addView(adWhirlLayout, adWhirlLayoutParams);
		rl.invalidate();
	}

	class FillViewTask implements Runnable{

		private int page,position;
		private String url;
		private int time;
		private boolean shown;
		public FillViewTask(int page,int position,String url,int time){
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the UI thread (checkPageFill), so the view tree is read there; run() goes on the pool.
			shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}
		
		@Override
		public void run() {
			
			// A slot that is already filled is not read again; for the current slot (time 0) only
			// the favorite star is refreshed.
			if (shown) {
				// 第一屏需要读取显示favorite状态
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
				return;
			}
			
			Bitmap bitmap = DalvonixTools.readImage(context, url);
			
			// When the picture cannot be read, the slot is cleared and a download is scheduled
			// with this task's delay.
			if(bitmap == null) {
				handlerShowImage(page, position, null);
				willLoadImage(page, position, time);
			} else {
				handlerShowImage(page, position, bitmap);
			}
		}
	}
}
