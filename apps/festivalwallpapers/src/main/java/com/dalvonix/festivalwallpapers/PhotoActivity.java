/*
 * Shows wallpapers one at a time in a swipeable SinglePictureView that holds three slots:
 * previous, current and next. Each slot is addressed by a page and a position from 0 to 3, four
 * pictures to a page. Where a picture's URL comes from depends on app.getStatus(): the launcher,
 * search and category statuses read cached remote page lists and load a page's list first when it
 * is absent, while favorite and history read the local photo list. Listing and image fetches run
 * on app.tpe and report back through imageHandler on the main thread. Tags on each slot tell later
 * tasks what it holds: "page_pos" for the slot, "_off" on its image until shown and "_on" after,
 * and "pb_..._off" on its progress bar. The menu sets the current picture as wallpaper, saves it
 * to the media store, shares it or toggles it as a favorite, and logs each action in the app's
 * database.
 */
package com.dalvonix.festivalwallpapers;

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
import com.dalvonix.festivalwallpapers.data.DalvonixProp;
import com.dalvonix.festivalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.festivalwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.festivalwallpapers.ui.SinglePictureView;
import com.dalvonix.festivalwallpapers.util.AWLog;
import com.dalvonix.festivalwallpapers.util.DalvonixTools;
import com.dalvonix.festivalwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener {
    private Context context;
 
    /**
     * Star button and whether the shown picture is stored as a type 3 photo. toggleFavoriteStatus
     * sets both from the database, and a click on the star sets them from the result of the save
     * or delete.
     */
    private ImageButton favorite;
    private boolean isfavorite;
    private DalvonixApp app;
    /**
     * Menu bar that a single tap shows or hides.
     */
    private LinearLayout view_menus;
    /**
     * Created in onCreateDialog (ids 1 and 2) and kept so that the tasks' onPostExecute can
     * dismiss them.
     */
    ProgressDialog setWallpaperDialog,saveToSDCardDialog;
    /**
     * Holds three children once jumpToPage has run: index 0 is the previous slot, 1 the current
     * and 2 the next. The scroll callbacks rely on these indexes.
     */
    private SinglePictureView viewGroup;
    GoogleAnalyticsTracker tracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DalvonixApp)getApplication();
        tracker = GoogleAnalyticsTracker.getInstance();
        context = this;
        setContentView(R.layout.photoview);
       
        // Must follow setContentView, since it looks up the star and menu buttons in that layout.
        initView();
        
    	viewGroup = (SinglePictureView) this.findViewById(R.id.myViewGroup);
    	viewGroup.setScreenChangeListener(this);
    	
    	// The launching screen's extras. An absent value reads as 0, and getExtras itself must not
    	// be null.
    	Bundle bundle = this.getIntent().getExtras();
    	int position = bundle.getInt("position");
    	int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		// The last page size must be set before jumpToPage, because the view group's range checks
		// depend on it. In statuses 3 and 4 it is the number of local photos mod 4, with 0 read as a
		// full page: 10 photos give 2 and 8 give 4. When the list is not cached yet, 1 stands in until
		// LoadImageListThread learns the real size.
		viewGroup.setPageCount(pageCount);
		
        switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Asking for page pageCount gives the list of the last page, so its size is the last
			// page's size.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if(data!=null){
				viewGroup.setLastPageSize(data.size());
			}else{
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:	
			viewGroup.setLastPageSize(app.getLocalPhotos().size()%4==0?4:app.getLocalPhotos().size()%4);
			break;
		}
		jumpToPage(currPage,position);
		initAdView();
    }
    
    /**
     * Positions the view group on (page, position) and rebuilds its three slots around it. No
     * picture is fetched here, because checkPageFill runs only from the scroll and quickScreen
     * callbacks.
     */
    void jumpToPage(int page,int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		
		// Clearing first keeps the child count at three, so indexes 0, 1 and 2 keep meaning
		// previous, current and next.
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page,position);
	}
	
	/**
	 * Adds the slots in the order previous, current, next. For page 2 position 0 that is (1,3),
	 * (2,0), (2,1). For page 1 position 0 the previous slot is on page 0, which checkPageFill
	 * later skips.
	 */
	public void addChild(int page ,int posi) {
		addViewToViewGroup(prevPage(page, posi),prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi),nextPosi(posi));
		
	}

	/**
	 * Each call inflates a new slot; after setup, slots are reused through setImageTag instead.
	 */
	public void addViewToViewGroup(int page, int position){
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}
	
	/**
	 * Resets a slot for a new picture. The slot tag names it, the cleared image is tagged "_off"
	 * so onShowImage can find it, and the progress bar shows again until a bitmap arrives.
	 */
	private void setImageTag(View view,int page, int position){
		view.setTag(page +"_"+position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);

		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page +"_"+position+"_off");
		
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_"+page +"_"+position+"_off");
		pb.setVisibility(View.VISIBLE);
	}

	/**
	 * Nothing to do here; the scroll callbacks below handle each change of picture.
	 */
	@Override
	public void onScreenChange(int page,boolean isRight) {
		
	}

	/**
	 * Called with the new current picture after a forward swipe. Child 0, now two behind, is
	 * retagged as the new next slot and moved to index 2. The current picture is filled at once,
	 * the next after 1000 ms and the previous after 2000 ms. A previous slot that still shows its
	 * picture is tagged "_on", so its FillViewTask does nothing.
	 */
	@Override
	public void scrollToNext(int page,int posi) {		
		View view = viewGroup.getChildAt(0);		
		//reuse the first child for the following picture
		setImageTag(view, nextPage(page, posi),nextPosi(posi));	

		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page,posi,0);
		checkPageFill(nextPage(page, posi),nextPosi(posi),1000);
		checkPageFill(prevPage(page, posi),prevPosi(posi),2000);
	}

	/**
	 * Mirror of scrollToNext after a backward swipe. Child 2 becomes the new previous slot at
	 * index 0, the previous picture gets the 1000 ms delay and the next one gets 2000 ms.
	 */
	@Override
	public void scrollToPrev(int page,int posi) {
		View view = viewGroup.getChildAt(2);
		//reuse the last child for the preceding picture
		setImageTag(view, prevPage(page, posi),prevPosi(posi));	
		
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page,posi,0);
		checkPageFill(prevPage(page, posi),prevPosi(posi),1000);
		checkPageFill(nextPage(page, posi),nextPosi(posi),2000);	
	}

	/**
	 * Retags all three slots in place without moving them, as after a jump. It fills them with the
	 * same 0, 1000 and 2000 ms stagger, current picture first.
	 */
	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:"+page+"position:"+position);
		setImageTag(viewGroup.getChildAt(1),page,position);
		checkPageFill(page,position,0);
    	
    	setImageTag(viewGroup.getChildAt(2),nextPage(page, position),nextPosi(position));	
    	checkPageFill(nextPage(page, position),nextPosi(position),1000);
    	
    	setImageTag(viewGroup.getChildAt(0),prevPage(page, position),prevPosi(position));	
    	checkPageFill(prevPage(page, position),prevPosi(position),2000);
		
	}

	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		if(view_menus.getVisibility()==View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Routes a fill to the remote or local source by status. Page 0 and negative positions come
	 * from stepping back from page 1 position 0 and are dropped here; positions past a page's end
	 * are dropped by the fetch methods.
	 */
	void checkPageFill(int page,int position,int time){
		if(page<=0 || position<0)return;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page,position,time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			fetchLocal(page,position,time);
			break;
		}
	}
	
	private void fetchLocal(int page,int position,int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
    	// createCurrPageData(page) gives that page's local URLs. The last page may hold fewer than
    	// four, so positions past its size are ignored.
    	List<String> data = app.createCurrPageData(page);
    	if(data==null || position>=data.size())return;
    	// Swaps the size segment for s480: ".../s1024/a.jpg" becomes ".../s480/a.jpg".
    	String url = StringUtil.reDoUrl(data.get(position), "s480");
    	app.tpe.execute(new FillViewTask(page, position, url, time));
		
	}

	/**
	 * Without a cached list for the page, the list is loaded first and LoadImageListThread
	 * schedules the picture. With a list, a FillViewTask fills the slot, provided the page has
	 * that position.
	 */
	private void fetchRemote(int page,int position,int time) {		
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans==null){
			AWLog.i("no list."+page);
			//从远程下载;	
			app.tpe.execute(new LoadImageListThread(page,position,time));				
		}else if(position<beans.size()){
			AWLog.i("has list."+page);
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
		
	}
	
	/**
	 * Created on the main thread along with the activity, so every message below is handled there.
	 * Pool threads use it to hand back bitmaps and to schedule delayed downloads.
	 */
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				int posi = msg.arg2;
				// A download may be scheduled up to 2000 ms ahead, so the range is checked again
				// when the message arrives. Slots the view group now reports out of range are not
				// downloaded.
				if(!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page, posi)){
					app.tpe.execute(new LoadImageThread(page,posi));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap==null, bitmap);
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
	
	/**
	 * Runs on the pool. It resolves the slot's URL by status, downloads the picture unless that
	 * URL is already in flight, and posts the bitmap to the main thread.
	 */
	private class LoadImageThread implements Runnable{

		private int page;
		private int position;		
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// Checked before any work and again after the download below, because the user may
			// swipe while this task waits in the pool.
			if(viewGroup.isOutWillLoadPageRange(page, position))return;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean!=null && position < bean.size()){
					url = bean.get(position).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Page p position i is local entry (p - 1) * 4 + i, so page 2 position 1 needs at
				// least 6 entries.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
				break;
			}	
			// runUrls is shared with LoadImageListThread. A URL already being fetched is skipped
			// here, so the same picture is not downloaded twice at once.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context,url);	
				DalvonixApp.runUrls.remove(url);
				if(bitmap!=null){
					// A bitmap that arrives for a slot that is now out of range is recycled
					// instead of shown, which frees its memory.
					if(viewGroup.isOutWillLoadPageRange(page, position)){							
						bitmap.recycle();
					}else{
						//显示图像
						handlerShowImage(page, position, bitmap);	
					} 
				}
			}
			
		}		
		
	}
	
	/**
	 * Loads the listing for one page from app.currURL(page), stores it in DalvonixApp.cache under
	 * that URL, and then schedules the picture that asked for it.
	 */
	class LoadImageListThread implements Runnable{

		private int page;
		private int position;
		private int time;
		
		public LoadImageListThread(int page, int position,int time) {
			this.page = page;
			this.position = position;
			this.time = time;	
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			// The listing URL goes into runUrls too, so parallel requests for the same page fetch
			// it once. A request that finds it already in flight schedules no picture.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A failed or empty listing caches nothing, so the next fill of that page tries
				// again.
				if(result!=null && result.size()>0){
					DalvonixApp.cache.put(url, result);	
					if(page==viewGroup.getPageCount()){
						viewGroup.setLastPageSize(result.size());
					}
					// The slot is loaded after the caller's delay (0, 1000 or 2000 ms), and only
					// if this page has that position.
					if(position<result.size()){
						willLoadImage(page, position,time);
					}		
				}
			}
			
		}		
		
	}
	
	/**
	 * Posts WILL_DOWNLOAD_IMAGE for the slot after time milliseconds. Pool threads call this, and
	 * the handler delivers the message on the main thread.
	 */
	private void willLoadImage(int page,int posi,int time){
		Message msg = imageHandler.obtainMessage();	
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;				
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	/**
	 * Hands a bitmap, or null to clear the slot, to the main thread at once.
	 */
	private void handlerShowImage(int page,int position,Bitmap image){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	/**
	 * Fills a slot whose page list is known. A slot already tagged "_on" needs no picture, and
	 * only the current slot (time 0) then asks for a star refresh. Otherwise readImage is tried
	 * first. A bitmap is shown at once; a null clears the slot and queues the download after time
	 * ms.
	 */
	class FillViewTask implements Runnable{
		private int page,position;
		private String url;
		private int time;
		
		private ImageView imageView;

		public FillViewTask(int page, int position, String url,int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view tree is read here, not on the pool thread.
			this.imageView = (ImageView) viewGroup.findViewWithTag(page +"_"+position+"_on");
		}



		@Override
		public void run() {
			if(imageView!=null){
				if(time==0){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}	
			}else{
				Bitmap bitmap = DalvonixTools.readImage(context,url);
				if(bitmap==null){
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				}else{
					handlerShowImage(page, position, bitmap);
				}
			}
		}
		
	}
	
	/**
	 * 显示图像 
	 * @param page
	 * @param position
	 * @param discolor
	 * @param bitmap
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
		// Finds the slot by its "_off" tags. If the slot was retagged for another picture or
		// already shows one, nothing matches and the result is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page +"_"+position+"_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"+page +"_"+position+"_off");
		if(imageview==null || pbview==null)return;
		if(bitmap!=null){
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			// Marking the image "_on" tells later FillViewTasks that this slot needs no picture.
			imageview.setTag(page +"_"+position+"_on");					
			// Child 1 is the current slot. A tag such as "3_2" means page 3 position 2, and only a
			// picture for that slot updates the star.
			String[] tags = ((String) viewGroup.getChildAt(1).getTag()).split("_");
			int tagPage = Integer.parseInt(tags[0]);
			int tagPosition = Integer.parseInt(tags[1]);
			if(tagPage==page && tagPosition==position){
				toggleFavoriteStatus(page, position);
			}
		}else{
			imageview.setImageBitmap(null);
		}
	}
	
	/**
	 * Sets the star from the database for the given picture. For remote statuses it gives up when
	 * the page list is not cached; otherwise it records the picture as type 4 and logs ViewPicture
	 * on every call. The star is on when showPhoto for type 3 returns any entry, and posi must lie
	 * within the page.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata=null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));			
			break;
		}
		if(locadata==null || locadata.size()<=0){
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}
	}

    /**
     * Routes the star, save, share and wallpaper buttons to onClick.
     */
    private void initView(){
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
	}
	
	/**
	 * Acts on the picture at the view group's current page and position.
	 */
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
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				// With no list yet, or no picture at this position, the click shows a change_one
				// toast and does nothing else.
				if(data==null || viewGroup.getPosition()>=data.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			}
			// If the picture is already a favorite, its type 3 entry is deleted and the star
			// follows whether the delete succeeded. Otherwise the picture is saved and the outcome
			// is reported in a toast. Either way the attempt is logged.
			if(isfavorite){				
				if(app.getDb().deletePhoto(url, String.valueOf(3))){
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}	
				app.getDb().saveOperationLog("UnFavPicture", url);
			}else{
				if(app.getDb().savePhoto(url, 3)){
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				}else{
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


	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if(prop!=null){
			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:case DalvonixApp.APP_STATUS_SEARCH:case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if(data==null || viewGroup.getPosition()>=data.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				path = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
				if(datas==null || viewGroup.getPosition()>=datas.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				path = StringUtil.reDoUrl(datas.get(viewGroup.getPosition()), "s480");
				break;
			}
			Bitmap bitmap = DalvonixTools.readImage(this,path);
			if(bitmap==null){
				DalvonixTools.tolMessage(this, R.string.change_one);
				return ;
			}
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
			String url = "file://" +path;			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);	
			String subject = prop.getShare_app_title();
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, prop.getShare_app_description());
	        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
	        shareIntent.setType("image/png");
	        startActivity(shareIntent);
		}
	}	
	
	
	
    /**
     * Managed dialogs: showDialog(1) and showDialog(2) build them here the first time and reuse
     * them after that. The fields let the tasks dismiss them. Back can cancel them while the task
     * keeps running.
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


/**
 * Sets the current picture as the wallpaper off the main thread, shows dialog 1 meanwhile and a
 * success or failure toast afterwards.
 */
class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{

	@Override
	protected void onPostExecute(Boolean result) {
		if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
			setWallpaperDialog.dismiss();
		}
		if (result) {
			DalvonixTools.tolMessage(context,R.string.setwallsucc);
		} else {
			DalvonixTools.tolMessage(context, R.string.setwallfaild);
		}
	}

	@Override
	protected void onPreExecute() {
		showDialog(1);
	}

	/**
	 * publishProgress(0) in doInBackground lands here on the main thread and shows the change_one
	 * toast; each such call is followed by a false result.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		DalvonixTools.tolMessage(context, R.string.change_one);
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		Boolean result = false;
		String url;
		// Favorite and history use the local list; every other status uses the cached remote list.
		if(app.getStatus()==DalvonixApp.APP_STATUS_FAVORITE || app.getStatus()==DalvonixApp.APP_STATUS_HISTORY){
			List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
			if(data==null || viewGroup.getPosition()>=data.size()){
				publishProgress(0);
				return false;
			}
			url = data.get(viewGroup.getPosition());
		}else{
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
			if(data==null || viewGroup.getPosition()>=data.size()){
				publishProgress(0);
				return false;
			}
			url = data.get(viewGroup.getPosition()).fullpic;
		}		

			if (StringUtil.isNull(url)) {
				return result;
			} else {
				// Requests the size the launcher wants: a desired minimum width of 960 turns the
				// segment into s960.
				url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
				Bitmap image = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if (image == null) {
					publishProgress(0);
					return result;
				} else {
					try {
						// The bitmap is recycled in finally whether or not setWallpaper throws.
						// result becomes true only when setWallpaper returns and the log and
						// tracking calls also succeed.
						setWallpaper(image);
						app.getDb().saveOperationLog("SetPicture", url);
						 tracker.trackEvent(
	 		        		"Clicks", 
	 		        		"Set Wallpapers", 
	 		        		url, 
	 		        		-1);
						result = true;
					} catch (Exception e) {
						AWLog.e(e.getMessage());
						return result;
					} finally {
						image.recycle();
					}
				}
			}

		return result;	
	}
	
}
	/**
	 * Writes the bitmap to external storage, then registers the file in MediaStore. The title and
	 * bucket name come from the file name and the bucket id from the path's hashCode. A failed
	 * insert is only logged, and the file stays written.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(Media.TITLE, file.getName());
		values.put(Media.BUCKET_ID, path.hashCode());
		values.put(Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(Media.MIME_TYPE, "image/jpeg");
		values.put(Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		Uri inserted = this.getContentResolver()
				.insert(Media.EXTERNAL_CONTENT_URI, values);
		if (inserted == null) {
			AWLog.e("MediaStore insert failed: " + path);
		}

	}

	/**
	 * Saves the current picture at wallpaper size while showing dialog 2. The returned code
	 * chooses the message shown afterwards.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			/**
			 * 0 文件已取缓存失败 1 sdcard不存在 2 保存成功
			 */
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			} else {
				String url = null;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:case DalvonixApp.APP_STATUS_SEARCH:case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
					if(data==null || viewGroup.getPosition()>=data.size()){
						return 0;
					}
					url = data.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:case DalvonixApp.APP_STATUS_HISTORY:
					List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
					if(datas==null || viewGroup.getPosition()>=datas.size()){
						return 0;
					}
					url = datas.get(viewGroup.getPosition());
					break;
				}
				if (StringUtil.isNull(url)) {
					return 0;
				} else {
					// Uses the same size rule as SetWallpaperTask; the bitmap is recycled once it
					// is written.
					url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
					if (bitmap == null) {
						return 0;
					} else {
						saveImageAndThumbnails(bitmap);
						bitmap.recycle();
						app.getDb().saveOperationLog("SavePicture", url);
					}
				}
			}
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}

			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(
						R.string.sure, null).show();				
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success) +" " + DalvonixApp.APPNAME);
				break;
			}
		}

	}


	
	/**
	 * Four pictures to a page, at positions 0 to 3: after (2,3) comes (3,0).
	 */
	private int nextPage(int page, int posi) {
		return posi==3?page+1:page;
	}

	private int nextPosi(int posi) {
		return posi==3?0:posi+1;
	}
	

	/**
	 * Before (2,0) comes (1,3); before (1,0) comes page 0, which checkPageFill drops.
	 */
	private int prevPage(int page, int posi) {
		return posi==0?page-1:page;
	}

	private int prevPosi(int posi) {
		return posi==0?3:posi-1;
	}

	/**
	 * Adds an AdWhirl banner of 320 x 52 dp, rounded to pixels, at the bottom centre of the photo
	 * layout; at density 1.5 it is 480 x 78. The ad configuration expires after 5 minutes (300000
	 * ms).
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		 AdWhirlTargeting.setTestMode(false);
		 AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
		 getString(R.string.adwhirl_key));
		 float DENSITY = getResources().getDisplayMetrics().density;
		 int width = (int) (320 * DENSITY + 0.5f);
		 int height = (int) (52 * DENSITY + 0.5f);
		 RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width,
		 height);
		 adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		 adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		 
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
	 layout.invalidate();
	}
	
}
