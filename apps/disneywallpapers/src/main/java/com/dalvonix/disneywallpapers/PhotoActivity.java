/*
 * Full-screen viewer that pages through wallpapers four to a page. It keeps three slot views in a
 * SinglePictureView: previous, current and next. Where addresses come from depends on
 * app.getStatus(): launcher, search and category read page lists from app.getCacheData and fetch a
 * missing list with DataCenter.GetImageList, while favorite and history read local addresses from
 * app.createCurrPageData. Loading runs on app.tpe, and results return to the UI thread as
 * imageHandler messages, which find a slot by its "page_position_off" tag and flip it to "_on"
 * once shown. DalvonixApp.runUrls holds the addresses being fetched, so a second run for the same
 * one is skipped.
 */
package com.dalvonix.disneywallpapers;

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
import com.dalvonix.disneywallpapers.data.DalvonixProp;
import com.dalvonix.disneywallpapers.data.DalvonixWallpaper;
import com.dalvonix.disneywallpapers.ui.OnScreenChangeListener;
import com.dalvonix.disneywallpapers.ui.SinglePictureView;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;
import com.dalvonix.disneywallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 详情
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener{
	
	/**
	 * The application object supplies the status, the page caches, the database and the app.tpe
	 * pool that every loader here uses.
	 */
	private DalvonixApp app;
	private Context context;
	// google数据统计
	GoogleAnalyticsTracker tracker;
	// VIEW
	private SinglePictureView viewGroup;
	private ImageButton favorite;
	private LinearLayout view_menus;
	// 保存动画
	ProgressDialog saveToSDCardDialog;
	/**
	 * Both progress dialogs are built in onCreateDialog (id 2 for saving, id 1 for the wallpaper),
	 * and the tasks dismiss them only when they exist and are showing.
	 */
	ProgressDialog setWallpaperDialog;
	// 当前收藏状态
	private boolean isfavorite;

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

        // The extras must be present: getExtras() returns null for an intent without extras, and
        // the getInt calls below would then throw. A missing key reads as 0.
        Bundle bundle = this.getIntent().getExtras();
        // 位置
        int position = bundle.getInt("position");
        // 总页数
        int pageCount = bundle.getInt("pageCount");
        // 当前页
        int currPage = bundle.getInt("currPage");

        viewGroup.setPageCount(pageCount);
        // 设置最后一页的图片数
        switch(app.getStatus()){
        case DalvonixApp.APP_STATUS_LAUNCHER :
        case DalvonixApp.APP_STATUS_SEARCH :
        case DalvonixApp.APP_STATUS_CATEGORY :
            // In the remote modes the size of the last page comes from its cached list. If that
            // list is not cached yet, 1 is used until LoadImageListThread fetches page pageCount
            // and sets the real size.
            ArrayList<DalvonixWallpaper> list = app.getCacheData(pageCount);
            if(list != null)
                viewGroup.setLastPageSize(list.size());
            else
                viewGroup.setLastPageSize(1);

            break;
        case DalvonixApp.APP_STATUS_FAVORITE :
        case DalvonixApp.APP_STATUS_HISTORY :
            // Last page size from the number of local photos modulo 4, where 0 means a full page:
            // 10 photos give 2, 8 give 4.
            int n = app.getLocalPhotos().size();
            viewGroup.setLastPageSize((n % 4 == 0) ? 4 : n % 4);
            break;
        }
        this.jumpToPage(currPage, position);
        
        initAdView();
    }
    /**
     * Rebuilds all three slots around (page, position) and scrolls to them. For example, page 2
     * position 0 gives the slots (1,3), (2,0) and (2,1).
     */
    void jumpToPage(int page, int position) {
        
        viewGroup.setCurrPage(page);
        viewGroup.setPosition(position);
        
        viewGroup.removeAllViews();
        addChild(page, position);
        viewGroup.jumpToScreen(page, position);
    }
    /**
     * The order matters: child 0 is previous, child 1 current and child 2 next. scrollToNext,
     * scrollToPrev, quickScreen and onShowImage all rely on these indices.
     */
    public void addChild(int page, int posi) {
        this.addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
        this.addViewToViewGroup(page, posi);
        this.addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
    }
    
    public void addViewToViewGroup(int page,int position) {
        View view = View.inflate(this, R.layout.images_1, null);
        setImageTag(view, page, position);    // 设释Tag
        viewGroup.addView(view);
    }

    /**
     * Resets a slot for its new place: the view is tagged "page_position", the image
     * "page_position_off" and the bar "pb_page_position_off", and the bar is made visible. A late
     * SHOW_IMAGE for the slot's old place then finds no matching tag and is ignored.
     */
    private void setImageTag(View view, int page, int position) {
        view.setTag(page + "_" + position);
        ImageView img = ((ImageView) view.findViewById(R.id.img0));
        img.setBackgroundColor(R.drawable.imageback);
        img.setImageBitmap(null);
        img.setTag(page + "_" + position + "_off");
        ProgressBar pb = ((ProgressBar) view.findViewById(R.id.process0));
        pb.setTag("pb_" + page + "_" + position + "_off");
        pb.setVisibility(View.VISIBLE);
    }
    public void onScreenChange(int currentScrreen, boolean isRight ) {

    }
    
    /**
     * 向后滚动-到下一组
     */
    public void scrollToNext(int page,int position) {
        // Moves the leftmost slot to the right end and retags it as the new next picture, so the
        // children stay in the order previous, current, next. The delays of 0, 1000 and 2000 ms
        // only apply to network loads, and they let the current picture start first.
        View view = viewGroup.getChildAt(0);
        
        setImageTag(view, nextPage(page, position), nextPosi(position));
        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);
        
        // 填充内容
        checkPageFill(page ,position,0);
        checkPageFill(nextPage(page, position), nextPosi(position),1000);
        checkPageFill(prevPage(page, position), prevPosi(position),2000);
    }

    /**
     * 向前滚动-到上一组
     */
    public void scrollToPrev(int page,int position) {
        // Mirror of scrollToNext: the rightmost slot is moved to the front and retagged as the new
        // previous picture.
        View view = viewGroup.getChildAt(2);
        
        setImageTag(view, prevPage(page, position), prevPosi(position));
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
        
        // 填充内容
        checkPageFill(page ,position,0);
        checkPageFill(prevPage(page, position), prevPosi(position),1000);
        checkPageFill(nextPage(page, position), nextPosi(position),2000);
    }
    

    /**
     * 快速滚动到指定组
     */
    public void quickScreen(int page,int posi) {
        // Retags the three slots in place, without moving views, for a jump of more than one
        // picture, and refills each one: current first, then next, then previous.
        AWLog.i("quickScreen...page:"+page+"position:"+posi);
        setImageTag(viewGroup.getChildAt(1), page, posi);// 重置当前显示页
        // 当前页加载
        checkPageFill(page, posi, 0);
        setImageTag(viewGroup.getChildAt(2), nextPage(page, posi), nextPosi(posi));
        // 后页加载
        checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
        
        setImageTag(viewGroup.getChildAt(0), prevPage(page, posi), prevPosi(posi));
        // 前页加载
        checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
    }

    public void onSingleTapUp(MotionEvent event, int currentPage) {
    	if(view_menus.getVisibility() == View.GONE)
    		view_menus.setVisibility(View.VISIBLE);
    	else
    		view_menus.setVisibility(View.GONE);
    }
    /**
     * 检查并填充数据
     */
    void checkPageFill(int page, int position, int time){
    	// Pages start at 1, so the slot before page 1 position 0 (page 0) is skipped. No upper
    	// bound is checked here, and a status outside the five listed loads nothing.
    	if(page > 0 && position >= 0)
    	switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_CATEGORY:
	    case DalvonixApp.APP_STATUS_SEARCH:
	    case DalvonixApp.APP_STATUS_LAUNCHER:
	    	fetchRemote(page,position,time);
		break;
		case DalvonixApp.APP_STATUS_FAVORITE:
	    case DalvonixApp.APP_STATUS_HISTORY:
	    	fetchLocal(page,position,time);
		break;
    	}
    }
    /**
     * 抓取数据
     * @param page
     * @param position
     */
    private void fetchLocal(int page,int position,int time){
    	AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
    	List<String> currPageData = app.createCurrPageData(page);
    	if(currPageData != null && position < currPageData.size()){
    		// Local entries hold full addresses. Their size segment is swapped for "s480" before
    		// the image is read, so ".../s1600/p.jpg" becomes ".../s480/p.jpg".
    		String url = StringUtil.reDoUrl(currPageData.get(position), "s480");
    		app.tpe.execute(new FillViewTask(page,position,url,time));
    	}
    }
    /**
     * 抓取数据
     * @param page
     * @param position
     */
    private void fetchRemote(int page,int position,int time){
        // Without a cached list, the list is fetched first and queues the image load itself. With
        // a list, a position past the end of a short last page loads nothing.
        ArrayList<DalvonixWallpaper> listTemp = app.getCacheData(page);
        if(listTemp == null){// 下载数据源
            AWLog.i("no list."+page);
            app.tpe.execute(new LoadImageListThread(page, position, time));
        }else{
            if(position < listTemp.size()){
                AWLog.i("has list."+page);
                String url = listTemp.get(position).fullpic;
                app.tpe.execute(new FillViewTask(page,position,url,time));
                
            }
        }
    }
    /**
     * 下载数据
     */
    private void willLoadImage(int page, int posi, int time) {
        // Posts the load with page and position in arg1 and arg2 after time ms. The handler checks
        // the range again on delivery, so a delayed load for a slot that has since scrolled away
        // is dropped.
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);
    }
    class LoadImageListThread implements Runnable{
        private int page;
        private int position;
        private int time;
        public LoadImageListThread(int page,int position,int time) {
            this.page = page;
            this.position = position;
            this.time = time;
        }
        public void run() {
            String url = app.currURL(page);
            // If the same list is already being fetched, this run returns without queuing an image
            // load for its slot.
            if(!DalvonixApp.runUrls.contains(url)){
                DalvonixApp.runUrls.add(url);
                ArrayList<DalvonixWallpaper> listItem = DataCenter.GetImageList(url);
                DalvonixApp.runUrls.remove(url);
                // An empty or failed list is not cached, so a later checkPageFill for that page
                // tries again.
                if(listItem != null && listItem.size()>0){
                    DalvonixApp.cache.put(url,listItem);
                    
                    if(page == viewGroup.getPageCount()){
                        viewGroup.setLastPageSize(listItem.size());
                    }
                    if(position<listItem.size()){
                        willLoadImage(page, position, time);
                    }
                }
            }
        }
        
    }
    /**
     * Created on the thread that builds the activity, the UI thread, so handleMessage can touch
     * views.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DalvonixApp.WILL_DOWNLOAD_IMAGE:// 下载图片
                int page = msg.arg1;
                if (viewGroup.isOutPageRange(page)) {
                    return;
                }
                if (viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
                    return;
                }
                app.tpe.execute(new LoadImageThread(page, msg.arg2));
                break;
            case DalvonixApp.SHOW_IMAGE:
                Bitmap bit = (Bitmap) msg.obj;
                onShowImage(msg.arg1, msg.arg2, bit == null, bit);
                break;
            case DalvonixApp.CHANGE_PICTURE_STATUE:
                toggleFavoriteStatus(msg.arg1,msg.arg2);
                break;
            }

        }
    };
    /**
     * Downloads one picture with DalvonixTools.cacheImage. The slot range is checked before the
     * download and again after it, and a bitmap whose slot left the range meanwhile is recycled
     * instead of shown.
     */
    private class LoadImageThread implements Runnable {
        private int page;
        private int position;
        public LoadImageThread(int page, int position) {
            this.page = page;
            this.position = position;
        }
        public void run(){
            if(viewGroup.isOutWillLoadPageRange( page, position)){
                return;
            }
            String url = "";
            switch(app.getStatus()){
            case DalvonixApp.APP_STATUS_LAUNCHER :
            case DalvonixApp.APP_STATUS_SEARCH :
            case DalvonixApp.APP_STATUS_CATEGORY :
                ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                if(bean != null && position < bean.size())
                    url = bean.get(position).fullpic;
                break;
            case DalvonixApp.APP_STATUS_FAVORITE :
            case DalvonixApp.APP_STATUS_HISTORY :
                // A load queued for the earlier listing may ask for a slot the local list has not.
                List<String> local = app.getLocalPhotos();
                // Example: page 3 position 1 is local index (3-1)*4+1 = 9, which does not exist
                // when there are only 9 photos.
                if(local == null || (page - 1) * 4 + position >= local.size()){
                    return;
                }
                url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position),"s480");
                break;
            }
            if(!DalvonixApp.runUrls.contains(url)){
                DalvonixApp.runUrls.add(url);
                Bitmap bitmap = DalvonixTools.cacheImage(context,url);
                DalvonixApp.runUrls.remove(url);
                if(bitmap != null){
                    if(viewGroup.isOutWillLoadPageRange(page, position)){
                        bitmap.recycle();
                    }else{
                        handlerShowImage(page, position, bitmap);
                    }
                }
            }
        }
    }
    class FillViewTask implements Runnable{
        private int page;
        private int position;
        private String url;
        private int time;
        private boolean shown;
        public FillViewTask(int page, int position, String url,int time){
            this.page = page;
            this.position = position;
            this.url = url;
            this.time = time;
            // Built on the UI thread (checkPageFill), so the view tree is read there; run() goes on the pool.
            shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
        }
        
        @Override
        public void run() {
            // A slot that already shows its picture is not read again. For the current picture
            // (time 0), only the favorite star is refreshed.
            if (shown){
                if(time == 0){// 当前显示图片
                    Message msg = imageHandler.obtainMessage();
                    msg.arg1 = page;
                    msg.arg2 = position;
                    msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
                    msg.sendToTarget();
                }
                return;
            }
            Bitmap image = DalvonixTools.readImage(context, url);
            // Cache miss: the slot is cleared while its progress bar stays, and a network load is
            // scheduled after time ms.
            if (image == null){
                handlerShowImage(page, position, null);
                willLoadImage(page, position,time);
            } else{
                handlerShowImage(page, position, image);
            }
            
        }
        
    }
    /**
     * Hands the bitmap, or null, to the UI thread as SHOW_IMAGE, with the slot in arg1 and arg2.
     */
    private void handlerShowImage(int page, int position, Bitmap image) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.SHOW_IMAGE;
        msg.arg1 = page;
        msg.arg2 = position;
        msg.obj = image;
        msg.sendToTarget();
    }
    private void onShowImage(int page, int position, boolean discolor,Bitmap bitmap) {
        // Only a slot still tagged "_off" for this place can take the bitmap. After success its
        // tag becomes "_on", which FillViewTask then reads as shown.
        ImageView imageview1 = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
        ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
        if (imageview1 != null && pbview != null){
            if (bitmap != null){
                pbview.setVisibility(View.GONE);
                imageview1.setImageBitmap(bitmap);
                imageview1.setTag(page + "_" + position + "_on");
                
                // The center slot's view tag, for example "2_3", gives page 2 and position 3. The
                // star is refreshed only when the bitmap belongs to that slot.
                String[] tags = ((String)viewGroup.getChildAt(1).getTag()).split("_");
                int _page = Integer.parseInt(tags[0]);
                int _position = Integer.parseInt(tags[1]);
                
                if(_page == page && _position == position){
                    toggleFavoriteStatus(page,position);
                }
            }else{
                imageview1.setImageBitmap(null);
            }
        }
    }
    /**
     * Despite its name, this does not change the favorite. It sets the star from the database: the
     * star is on when showPhoto(3, address) returns any row, and type 3 is the one the favorite
     * button writes. In the remote modes it also saves the picture with type 4 and logs
     * "ViewPicture" each time.
     */
    private void toggleFavoriteStatus(int page, int posi) {
    	ArrayList<String> locadata = null;
    	switch(app.getStatus()){
    	case DalvonixApp.APP_STATUS_LAUNCHER :
        case DalvonixApp.APP_STATUS_SEARCH :
        case DalvonixApp.APP_STATUS_CATEGORY :
        	ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
        	if(list == null){
        		return ;
        	}else{
        		app.getDb().savePhoto(list.get(posi).fullpic, 4);
        		app.getDb().saveOperationLog("ViewPicture", list.get(posi).fullpic);
        		locadata = app.getDb().showPhoto(3,list.get(posi).fullpic);
        	}
        	break;
    	case DalvonixApp.APP_STATUS_FAVORITE :
        case DalvonixApp.APP_STATUS_HISTORY :
        	List<String> currPageData = app.createCurrPageData(page);
        	locadata = app.getDb().showPhoto(3,currPageData.get(posi));
        	break;
    	}
    	// A null or empty result, which includes any status outside the five handled, turns the
    	// star off.
    	if(locadata != null && locadata.size() > 0){
    		favorite.setImageResource(android.R.drawable.btn_star_big_on);
            isfavorite = true;
    	}else{
    		favorite.setImageResource(android.R.drawable.btn_star_big_off);
    		isfavorite = false;
    	}
    }
    /**
     * INIT VIEW
     */
    private void initView(){
    	findViewById(R.id.wallpaper).setOnClickListener(this);
    	findViewById(R.id.save).setOnClickListener(this);
    	findViewById(R.id.share).setOnClickListener(this);
    	favorite = (ImageButton) findViewById(R.id.favorite);
    	favorite.setOnClickListener(this);
    	view_menus = (LinearLayout)findViewById(R.id.view_menus);
    }

	/**
	 * For the favorite button, the current picture's address is resolved per status. Remote modes
	 * need the page list cached and the position inside it, and otherwise show change_one.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.wallpaper:
			//setWallpaper
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save:
			//保存
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			//分享
			shareBitmap();
			break;
		case R.id.favorite:
			//收藏
			String url = "";
	    	switch(app.getStatus()){
	    	case DalvonixApp.APP_STATUS_LAUNCHER :
	        case DalvonixApp.APP_STATUS_SEARCH :
	        case DalvonixApp.APP_STATUS_CATEGORY :
	        	ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
	        	if(list == null || viewGroup.getPosition() >= list.size()){
	        		DalvonixTools.tolMessage(this, R.string.change_one);
	        		return ;
	        	}
	        	url = list.get(viewGroup.getPosition()).fullpic;
	        	break;
	    	case DalvonixApp.APP_STATUS_FAVORITE :
	        case DalvonixApp.APP_STATUS_HISTORY :
	        	List<String> currPageData = app.createCurrPageData(viewGroup.getCurrPage());
	        	url = currPageData.get(viewGroup.getPosition());
	        	break;
	    	}
			// The star follows the result of the database call: a failed delete leaves it on, a
			// failed save leaves it off. The operation is logged either way.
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
	
	// 分享图片
    private void shareBitmap() {
	
	    // Sharing needs the app's share title and description, and with no prop it does nothing.
	    // The picture is read only from the local image cache, so a picture that has not been
	    // cached yet gives the change_one toast.
	    DalvonixProp prop = app.getProp();
	    if(prop == null){
	    	return ;
	    }
	    String path = null;
	    Bitmap bitmap = null;
	    switch(app.getStatus()){
	    case DalvonixApp.APP_STATUS_LAUNCHER :
        case DalvonixApp.APP_STATUS_SEARCH :
        case DalvonixApp.APP_STATUS_CATEGORY :
			ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
			if(list == null || viewGroup.getPosition() >= list.size()){
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			path = list.get(viewGroup.getPosition()).fullpic;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE :
	    case DalvonixApp.APP_STATUS_HISTORY :
		    List<String>  currPageData = app.createCurrPageData(viewGroup.getCurrPage());
		    if(currPageData == null || viewGroup.getPosition() >= currPageData.size()){
		    	DalvonixTools.tolMessage(this, R.string.change_one);
			    return;
		    }
		    // The local viewer caches the picture under its s480 address.
		    path = StringUtil.reDoUrl(currPageData.get(viewGroup.getPosition()), "s480");
		    break;
	    }
	    bitmap = DalvonixTools.readImage(this,path);
	    if(bitmap == null)
		    DalvonixTools.tolMessage(this, R.string.change_one);
	    else{
		    path = DalvonixTools.writeBitmap2SDCard(bitmap);
		    String url = "file://" + path;
		    Intent shareIntent = new Intent( Intent.ACTION_SEND);
            shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra( Intent.EXTRA_SUBJECT, prop.getShare_app_title());
            shareIntent.putExtra( Intent.EXTRA_TEXT, prop.getShare_app_description());
            shareIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse(url));
            shareIntent.setType("image/png");
            startActivity(shareIntent);
	    }
    }
    /**
     * Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask. Any other
     * id gives null.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			// 设置壁纸时动画
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case 2:
			// 保存图片动画
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		}
		
		return dialog;
	}
    // 存图片进相册
 	private void saveImageAndThumbnails(Bitmap bm) {
 		// Writes the bitmap to storage, then adds a MediaStore image row whose DATA points at that
 		// file, with the path's hash code as the bucket id.
 		String path = DalvonixTools.writeBitmap2SDCard(bm);
 		File file = new File(path);
 		ContentValues values = new ContentValues();
 		values.put(MediaStore.Images.Media.TITLE, file.getName());
 		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
 		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file
 				.getName());
 		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
 		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
 		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
 		// Add a new record without the bitmap, but with the values
 		// just set
 		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
 		ContentResolver cr = getContentResolver();
 		uri = cr.insert(uri, values);
 		if (uri != null) {
 			uri.toString();
 		}
 	}

    /**
     * The result codes are read in onPostExecute: Fail shows change_one, NOTReady an alert about
     * storage, and SUCC a success toast with the app name.
     */
    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

 		private static final int SUCC = 2;
 		private static final int NOTReady = 1;
 		private static final int Fail = 0;
 		protected void onPreExecute() {
 			showDialog(2);
 		}
 		@Override
 		protected Integer doInBackground(Integer... params) {
 			// 1、判断SDCARD是否正确状态
 			if (!Environment.getExternalStorageState().equals(
 					android.os.Environment.MEDIA_MOUNTED)) {
 				return NOTReady;
 			}
 			String currURL = null;
 			switch(app.getStatus()){
 			case DalvonixApp.APP_STATUS_LAUNCHER :
 		    case DalvonixApp.APP_STATUS_SEARCH :
 		    case DalvonixApp.APP_STATUS_CATEGORY :
 		       	ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
 		       	if(list != null && viewGroup.getPosition() < list.size()){
 		       		currURL = list.get(viewGroup.getPosition()).fullpic;
 		       	}else{
 		       		return Fail;
 		       	}
 		       	break;
 			case DalvonixApp.APP_STATUS_FAVORITE :
 			case DalvonixApp.APP_STATUS_HISTORY :
 				List<String>  currPageData = app.createCurrPageData(viewGroup.getCurrPage());
 				if(currPageData != null && viewGroup.getPosition() < currPageData.size()){
 					currURL = currPageData.get(viewGroup.getPosition());
 				}else{
 					return Fail;
 				}
 			    break;
 			}
 			if(StringUtil.isNull(currURL)){
 				return Fail;
 			}
 			// Requests the size that matches the wallpaper: with a desired minimum width of 960,
 			// ".../s1600/p.jpg" becomes ".../s960/p.jpg". The bitmap is recycled once the copy is
 			// saved.
 			currURL = StringUtil.reDoUrl(currURL, "s" + getWallpaperDesiredMinimumWidth());
 			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,currURL);
 			if (bitmap == null) {
 				return Fail;
 			}
 			saveImageAndThumbnails(bitmap);
 			bitmap.recycle();
 			app.getDb().saveOperationLog("SavePicture", currURL);
 			return SUCC;
 		}

 		@Override
 		protected void onPostExecute(Integer result) {
 			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
 				saveToSDCardDialog.dismiss();
 			}
 			switch (result) {
 			case Fail:
 				DalvonixTools.tolMessage(context, R.string.change_one);
 				break;
 			case NOTReady:
 				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard)
 						.setTitle(R.string.check_sdcard).setPositiveButton(
 								R.string.sure, null).show();
 				break;
 			case SUCC:
 				DalvonixTools.tolMessage(context, getString(R.string.save_success)
 						+ " " + DalvonixApp.APPNAME);
 				break;
 			}
 		}
 	}

	/**
	 * Same address resolution as saving, but a missing entry or failed download calls
	 * publishProgress(0), so onProgressUpdate shows change_one on the UI thread before
	 * onPostExecute shows setwallfaild.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
 		@Override
 		protected void onPostExecute(Boolean result) {
 			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
 				setWallpaperDialog.dismiss();
 			}
 			if (result)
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
 			String currURL = "";
 			if(app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY){
 				List<String>  currPageData = app.createCurrPageData(viewGroup.getCurrPage());
 			    if(currPageData == null || viewGroup.getPosition() >= currPageData.size()){
 			    	publishProgress(0);
 				    return false;
 			    }
 			    currURL = currPageData.get(viewGroup.getPosition());
 			}else{
 				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
 				if(list == null || viewGroup.getPosition() >= list.size()){
 					publishProgress(0) ;
 					return false;
 				}
 				currURL = list.get(viewGroup.getPosition()).fullpic;
 			}
 			if (StringUtil.isNull(currURL)) {
 				return false;
 			}
 			currURL = StringUtil.reDoUrl(currURL, "s" + getWallpaperDesiredMinimumWidth());
 			Bitmap _bitmap = DalvonixTools.cacheImage(PhotoActivity.this,currURL);
 			if (_bitmap == null) {
 				publishProgress(0);
 				return false;
 			}
 			// 设置壁纸
 			try {
 				// Context.setWallpaper(Bitmap) applies the picture. The log and the tracker event
 				// happen only on success, and the finally block recycles the bitmap either way.
 				setWallpaper(_bitmap);
 				app.getDb().saveOperationLog("SetPicture", currURL);
 				tracker.trackEvent("Clicks", "Set Wallpapers", currURL, -1);
 			} catch (Exception e) {
 				AWLog.e(e.getMessage());
 				return false;
 			}finally{
 				_bitmap.recycle();
 			}
 			return true;
 		}
 	}
	/**
	 * 向后滚1页
	 * @param page
	 * @param posi
	 * @return
	 */
    private int nextPage(int page, int posi) {
        // Four pictures per page, positions 0 to 3: (2,3) is followed by (3,0), and (2,0) comes
        // after (1,3). prevPage gives 0 for page 1 position 0, which checkPageFill skips.
        return ( posi == 3 ? page+1 : page);
    }

    /**
     * 向后滚1图片
     * @param posi
     * @return
     */
    private int nextPosi(int posi) {
        return (posi == 3 ? 0 : posi+1);
    }
    /**
     * 向前滚1页
     * @param page
     * @param posi
     * @return
     */
    private int prevPage(int page, int posi) {
        return (posi == 0 ? page-1 : page);
    }
    /**
     * 向前滚1图片
     * @param posi
     * @return
     */
    private int prevPosi(int posi) {
        return ( posi == 0 ? 3 : posi-1 );
    }
	private void initAdView(){
        // AdWhirl config expires after 5 minutes
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

        // test mode off
        AdWhirlTargeting.setTestMode(false);
        // layout it
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

        // Converts the 320 x 52 dp banner to pixels with rounding. At density 1.5 that is
        // (int)(480.5) = 480 by (int)(78.5) = 78, anchored at the bottom center of photoview.
        final float DENSITY = (getResources().getDisplayMetrics().density);
        final int WIDTH = 320;
        final int HEIGHT = 52;
        int adWhirlWidth = (int) (WIDTH * DENSITY + 0.5f);
        int adWhirlHeight = (int) (HEIGHT * DENSITY + 0.5f);
        android.widget.RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWhirlWidth,
            adWhirlHeight);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();

    }
}
