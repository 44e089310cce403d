/*
 * Shows one wallpaper at a time in a swipeable SinglePictureView that always holds three child
 * views: previous, current and next. Pictures are addressed by a 1-based page and a position from
 * 0 to 3. The app status chooses the source: cached remote lists for launcher, search and
 * category, or local photo lists for favorite and history. Loading runs as a chain. checkPageFill
 * queues a FillViewTask on app.tpe, and a cache miss posts a delayed message to imageHandler,
 * which starts a LoadImageThread. Results return through imageHandler to the main thread, which
 * fills the view whose tag matches and refreshes the favorite star.
 */
package com.dalvonix.snowwallpapers;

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
import com.dalvonix.snowwallpapers.data.DalvonixProp;
import com.dalvonix.snowwallpapers.data.DalvonixWallpaper;
import com.dalvonix.snowwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.snowwallpapers.ui.SinglePictureView;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DalvonixTools;
import com.dalvonix.snowwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps each picture's (page, position) around the 4-slot page boundary, and keeps the favorite,
 * save, share and wallpaper actions bound to the picture at viewGroup's current page and position.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener {

	private DalvonixApp app;
	private SinglePictureView viewGroup;
	private Context context;
	/**
	 * Mirrors the star currently drawn on the favorite button; onClick reads it to decide between
	 * deleting and saving.
	 */
	private boolean isfavorite;
	private ImageButton favorite;
	/**
	 * Set by onCreateDialog the first time showDialog runs for ids 1 and 2; the tasks'
	 * onPostExecute dismiss them through these fields.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;	
	private LinearLayout view_menus;
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		tracker=GoogleAnalyticsTracker.getInstance();
		this.context = this;
		// initView must run after setContentView so that its findViewById calls find the buttons.
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) this.findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);		
		
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// The last page may hold fewer than 4 pictures, so the view group is told its size before
		// any page is filled; for remote lists that are not cached yet, 1 is used until
		// LoadImageListThread reports the real size.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);			
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Example: 7 photos give 3 and 8 photos give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4: app.getLocalPhotos().size() % 4);
			break;
		default:
			break;
		}
		this.jumpToPage(currPage, position);		
		this.initAdView();
	}

	/**
	 * jump to Which Position
	 * 
	 * @param page
	 * @param position
	 */
	void jumpToPage(int page, int position) {		
		// Rebuilds all three children from scratch, so it suits the first display; swipes reuse
		// existing children instead.
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);		
	}

	/**
	 * add prev/curr/next view
	 * 
	 * @param page
	 * @param posi
	 */
	public void addChild(int page, int posi) {
		// The order matters: child 0 is the previous picture, child 1 the current one and child 2
		// the next one, and the scroll callbacks rely on these indexes.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	/**
	 * add one view
	 * 
	 * @param page
	 * @param posi
	 */
	public void addViewToViewGroup(int page, int posi) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, posi);
		viewGroup.addView(view);
	}
	/**
	 * set View And Tag
	 * 
	 * @param view
	 * @param page
	 * @param posi
	 */
	private void setImageTag(View view, int page, int posi) {
		// Tags are how loaders find views later: the container gets "page_posi", and the image
		// gets "page_posi_off" until a bitmap is shown and it becomes "_on". For example, page 2
		// position 3 gives "2_3" and "2_3_off".
		view.setTag(page + "_" + posi);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		// Clearing the bitmap and showing the progress bar resets a recycled view, so the old
		// picture never shows under a new tag.
		img.setImageBitmap(null); 
		img.setTag(page + "_" + posi + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + posi + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currPage, boolean isRight) {		
	}

	@Override
	public void scrollToNext(int currPage, int position) {
		// On a forward swipe the leftmost child, now two steps behind, is retagged as the new next
		// picture and moved to the end, so only three views ever exist.
		View view = viewGroup.getChildAt(0);		
		setImageTag(view, nextPage(currPage, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// The delays stagger the work: the current picture has 0 ms, the one ahead 1000 ms and the
		// one behind 2000 ms. Time 0 also marks the current picture in FillViewTask.
		checkPageFill(currPage, position, 0);
		checkPageFill(nextPage(currPage, position), nextPosi(position), 1000);
		checkPageFill(prevPage(currPage, position), prevPosi(position), 2000);
	}

	@Override
	public void scrollToPrev(int currPage, int position) {
		// Mirror of scrollToNext: the rightmost child becomes the new previous picture and moves
		// to index 0.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currPage, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(currPage, position, 0);
		checkPageFill(prevPage(currPage, position), prevPosi(position), 1000);
		checkPageFill(nextPage(currPage, position), nextPosi(position), 2000);
	}

	@Override
	public void quickScreen(int currPage, int position) {
		AWLog.i("quickScreen...page:"+currPage+"position:"+position);
		// Used after a jump; the children keep their order, and each one is retagged in place and
		// refilled, with the current picture first.
		setImageTag(viewGroup.getChildAt(1), currPage, position);
		checkPageFill(currPage, position, 0);
		
		setImageTag(viewGroup.getChildAt(2), nextPage(currPage, position), nextPosi(position));
		checkPageFill(nextPage(currPage, position), nextPosi(position), 1000);
		
		setImageTag(viewGroup.getChildAt(0), prevPage(currPage, position), prevPosi(position));
		checkPageFill(prevPage(currPage, position), prevPosi(position), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent ev,int page) {
		// A tap toggles the action bar between VISIBLE and GONE.
		if(view_menus.getVisibility()==View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}
	/**
	 * check to fill view
	 * 
	 * @param page
	 * @param position
	 */
	void checkPageFill(int page, int position, int time) {	
		// Page 0 or a negative position only arises from prevPage/prevPosi before the first
		// picture; such slots keep their view but are never filled.
		if (page > 0 && position >= 0) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				this.fetchRemote(page, position, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				this.fetchLocal(page, position, time);
				break;
			default:
				break;
			}			
		}		
	}
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
		// createCurrPageData gives the list for one page, so position indexes into at most 4
		// entries; positions past its end are skipped.
		List<String> data = this.app.createCurrPageData(page);
		if (data != null && position < data.size()) {		
			String url = data.get(position);
			// Local entries are rewritten to their s480 form, which is the URL that later reads
			// and downloads use.
			url = StringUtil.reDoUrl(url, "s480");			
			this.app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	private void fetchRemote(int page, int position, int time) {
		// If no list is cached for this page yet, LoadImageListThread fetches it and then
		// schedules the image itself; otherwise the image URL comes straight from the list.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread(page,position,time));
		} else {		
			if(position<beans.size()){
				AWLog.i("has list."+page);			
				String url = beans.get(position).fullpic;
				this.app.tpe.execute(new FillViewTask(page, position, url, time));	
			}			
		}
	}

	/**
	 * handler: 1 = load image, 2 = show image, 7 = check favorite status
	 */
	Handler imageHandler = new Handler() {
		// Runs on the main thread, so every view change from the worker tasks passes through here.
		// arg1 carries the page and arg2 the position.
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = message.arg1;
				// The download is checked on delivery, not on sending, so a picture the user
				// swiped away from during the delay is not fetched.
				if (!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page, message.arg2)) {
					app.tpe.execute(new LoadImageThread(page, message.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) message.obj;
				onShowImage(message.arg1, message.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(message.arg1,message.arg2);
				break;
			}
		}
	};
	private void willLoadImage(int page, int posi, int time) {
		// Delayed by time milliseconds; 0 sends the message at once.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	private void handlerShowImage(int page,int position,Bitmap image){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	private void onShowImage(int page, int position,boolean discolor,Bitmap bitmap) {
		// Only views still tagged "_off" are found, so a picture that is already shown is never
		// replaced, and a view retagged for another slot is left alone.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {				
				// On success the spinner is hidden and the tag is switched to "_on", which
				// FillViewTask checks to skip reloading. On a null bitmap the spinner stays
				// visible.
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);				
				imageview.setTag(page + "_" + position + "_on");
				// check current Image is favorite
				String[] tag = ((String) this.viewGroup.getChildAt(1).getTag()).split("_");
				// The middle child's tag has the form "page_posi", so splitting it on "_" gives
				// the page and position of the picture on screen; only that picture updates the
				// star.
				int tagPage = Integer.parseInt(tag[0]);
				int tagPosition = Integer.parseInt(tag[1]);
				if (tagPage == page && tagPosition == position) {
					toggleFavoriteStatus(page, position);
				}
			}else{
				imageview.setImageBitmap(null);
			}			
		}
	}
	
	/**
	 * Sets the star from stored state rather than flipping it. The star is on when showPhoto(3,
	 * url) returns a non-empty list, and off otherwise, including when no list was found.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		List<String> locadata=null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:	
			ArrayList<DalvonixWallpaper>	beans = app.getCacheData(page);
			if (beans != null) {
				// For remote pictures each call also records the picture with type 4 and logs a
				// ViewPicture operation, so this runs whenever the current picture is shown or
				// revisited.
				this.app.getDb().savePhoto(beans.get(posi).fullpic, 4);	
				// log view operate
				this.app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);	
				locadata = this.app.getDb().showPhoto(3, beans.get(posi).fullpic);				
			}else{
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			 // Local lookups pass the stored URL unchanged, not the s480 form used for loading.
			 locadata = this.app.getDb().showPhoto(3, this.app.createCurrPageData(page).get(posi));	
			break;
		default:
			break;
		}
		if (locadata!=null&&locadata.size() > 0) {
			this.favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			this.favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}	
	}
	
	private void initView() {
		// Every button sends its click to onClick, which tells them apart by view id.
		this.favorite = (ImageButton) this.findViewById(R.id.favorite);
		this.favorite.setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus=(LinearLayout) findViewById(R.id.view_menus);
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
			// Stays empty for statuses outside the listed cases.
			String url ="";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;	
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				 url = this.app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());	
				break;
			default:
				break;
			}			
			// Deleting or saving with type 3 sets the star from the database result, so a failed
			// delete leaves the star on and a failed save leaves it off. The operation is logged
			// either way.
			if (isfavorite) {
				if (this.app.getDb().deletePhoto(url,String.valueOf(3))) {
					this.favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					isfavorite=true;
					this.favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				// log view operate
				this.app.getDb().saveOperationLog("UnFavPicture", url);		
			} else {
				if (this.app.getDb().savePhoto(url, 3)){
					this.favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				}else{
					this.favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools.tolMessage(this, R.string.favorite_fail);
				}
				// log view operate
				this.app.getDb().saveOperationLog("FavPicture", url);						
			}
			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * share image
	 */
	private void shareBitmap() {
		// Without properties there is no subject or text for the share, so nothing happens.
		DalvonixProp prop = this.app.getProp();
		
		if (prop!=null){
			String url = null;
			switch (app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						DalvonixTools.tolMessage(this, R.string.change_one);
						return;
					}	
					url = data.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> list = this.app.createCurrPageData(viewGroup.getCurrPage());
					if (list==null || viewGroup.getPosition()>=list.size()) {
						DalvonixTools.tolMessage(this, R.string.change_one);
						return;
					}
					// Local pictures are shared in the same s480 form that fetchLocal displays.
					url = StringUtil.reDoUrl(list.get(viewGroup.getPosition()), "s480");
					break;
				default:
					break;
			}
			// readImage returns null when the picture cannot be read, and the user then sees the
			// change_one message.
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap!=null){
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + url;
				// Setup the subject, message and attachments
				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_SUBJECT,prop.getShare_app_title());
				share.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				share.putExtra(Intent.EXTRA_STREAM,	Uri.parse(url));
				share.setType("image/png");
				startActivity(share);
			}else{
				DalvonixTools.tolMessage(this, R.string.change_one);
			}
		}
	}	
	/***
	 * 异步任务，设置当前图片为壁纸
	 *
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * showDialog(1) makes onCreateDialog build setWallpaperDialog; onPostExecute closes it.
		 */
		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// doInBackground cannot show a toast, so it calls publishProgress(0) to report a
			// missing picture here on the main thread.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			// Favorite and history read the local page list; every other status reads the cached
			// remote list.
			List<String> data = null;
			String url=null;
			switch (app.getStatus()){
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					data = app.createCurrPageData(viewGroup.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						this.publishProgress(0);
						return false;
					}
					url = data.get(viewGroup.getPosition());
					break;
				default:
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());					
					if (beans == null || viewGroup.getPosition() >= beans.size()) {
						this.publishProgress(0);
						return false;
					}	
					url = beans.get(viewGroup.getPosition()).fullpic;
					break;
			}	
			//judge url exists
			if (StringUtil.isNull(url)){
				// A null URL fails without the change_one message, unlike the other early returns.
				return false;
			}
			// The size token comes from the launcher's desired wallpaper width; for example, 960
			// gives "s960".
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				this.publishProgress(0);
				return false;
			}
			try {
				// Context.setWallpaper replaces the system wallpaper; any exception is logged and
				// reported as failure.
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}finally{
				// Runs on success and on failure alike, so the bitmap is always released before
				// the task returns.
				bitmap.recycle();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null&& setWallpaperDialog.isShowing()) {
                setWallpaperDialog.dismiss();
            }
			if (result) {				
				DalvonixTools.tolMessage(context,R.string.setwallsucc);				
			} else {
				DalvonixTools.tolMessage(context,R.string.setwallfaild);
			}
		}
	}

	/**
	 * Activity calls this only the first time each id is shown; later showDialog calls reuse the
	 * same dialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null; 
        switch (id) {
	        case 1: 
	        {
	        	setWallpaperDialog = new ProgressDialog(this);
	        	setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
	        	setWallpaperDialog.setIndeterminate(true);
	        	setWallpaperDialog.setCancelable(true);
	        	dialog = setWallpaperDialog;
	            break;
	        }
	        case 2: 
	        {
	        	saveToSDCardDialog = new ProgressDialog(this);
	        	saveToSDCardDialog.setMessage(getString(R.string.savepicing));
	        	saveToSDCardDialog.setIndeterminate(true);
	        	saveToSDCardDialog.setCancelable(true);
	        	dialog = saveToSDCardDialog;
	            break;
	        }
        }
		return dialog;
    }

	/**
	 * write bitmap to sdcard and register it in the media store
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// MediaStore needs the written file's path, so it comes from writeBitmap2SDCard first.
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		// The bucket id is derived from the path's hash, and DATA holds the absolute file path so
		// the image can be listed in the media store.
		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// A failed insert is only logged; the file stays on the card.
		if (uri == null) {
			AWLog.e("MediaStore insert failed: " + path);
		}
	}

	/**
	 * saveToSD
	 *
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			// The result codes are 0 for no picture, 1 for storage that is not writable and 2 for
			// saved; onPostExecute maps each one to a message.
			showDialog(2);
		}
		@Override
		protected Integer doInBackground(Integer... arg0) {
			// 如果SDCard不存在将取得！Environment.MEDIA_MOUNTED
			// 将取得Environment.MEDIA_MOUNTED_READ_ONLY（只读权限）
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				 return 1;
			}else{
				String url = null;
				switch (app.getStatus()){
					case DalvonixApp.APP_STATUS_LAUNCHER:
					case DalvonixApp.APP_STATUS_SEARCH:
					case DalvonixApp.APP_STATUS_CATEGORY:	
						ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
						if (beans == null || viewGroup.getPosition() >= beans.size()) {
							return 0;
						}	
						url = beans.get(viewGroup.getPosition()).fullpic;
						break;
					case DalvonixApp.APP_STATUS_FAVORITE:	
					case DalvonixApp.APP_STATUS_HISTORY:
						List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
						if (data == null || viewGroup.getPosition() >= data.size()) {
							return 0;
						}
						url = data.get(viewGroup.getPosition());
						break;
					default:
						break;
				}
				//judge url exists
				if (StringUtil.isNull(url)){
					return 0;
				}else{
					// As with the wallpaper, the copy saved is the one sized for the desired
					// wallpaper width.
					url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);					
					if (bitmap == null) {
						return 0;
					}					
					// The bitmap is recycled only after it has been written.
					saveImageAndThumbnails(bitmap);
					bitmap.recycle();				
					app.getDb().saveOperationLog("SavePicture", url);	
					return 2;
				}				
			}			 
		}
		@Override
		protected void onPostExecute(Integer result) {			
			if (saveToSDCardDialog != null&& saveToSDCardDialog.isShowing()) {
	            saveToSDCardDialog.dismiss();
	        }
			switch (result) {
				case 0:
					DalvonixTools.tolMessage(context,R.string.change_one);
					break;
				case 1:
					new AlertDialog.Builder(PhotoActivity.this)
					.setIcon(R.drawable.sdcard)
			        .setTitle(R.string.check_sdcard)
			        .setPositiveButton(R.string.sure, null)
			        .show()
			        ;
					break;
				case 2:
					DalvonixTools.tolMessage(context,getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
					break;
			}
		}
	}
	
	/**
	 * Downloads one picture on app.tpe. imageHandler starts it after the delay set in
	 * willLoadImage, and it posts the bitmap back through handlerShowImage.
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
			// The range is checked once before the work and again after the download, since the
			// user may swipe during a slow fetch.
			if (!viewGroup.isOutWillLoadPageRange(page, position)) {				
				Bitmap bitmap = null;
				String url = "";
				switch (app.getStatus()){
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
						// Checks the absolute index: page 2, position 1 gives (2 - 1) * 4 + 1 = 5,
						// so the local list must hold at least 6 entries.
						if (local == null || (page - 1) * 4 + position >= local.size()) {
							return;
						}
						url = app.createCurrPageData(page).get(position);
						url = StringUtil.reDoUrl(url, "s480");						
						break;
					default:
						break;		
				}
				// runUrls is a set of URLs that are being fetched and is shared across threads; a
				// second request for the same URL returns at once instead of waiting, and its view
				// is filled by the first request.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
				}else{
					return;
				}
				bitmap = DalvonixTools.cacheImage(context, url);
				// The URL is removed whether or not the download worked, so a later request can
				// try again.
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					if (viewGroup.isOutWillLoadPageRange(page, position)) {
						// A bitmap for a slot that is no longer near the screen is freed instead
						// of shown.
						bitmap.recycle();
					} else {
						handlerShowImage(page,position,bitmap);
					}
				}
			}
		}
	}
	
	/**
	 * Fetches the picture list for a remote page, stores it in DalvonixApp.cache under that page's
	 * list URL and then schedules the requested picture.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int position;	
		private int time;
		public LoadImageListThread(int page,int position,int time) {
			this.page=page;
			this.position=position;
			this.time=time;
		}
		@Override
		public void run() {
			// currURL(page) serves as both the request and the runUrls key, so only one fetch per
			// page runs at a time.
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
			}else{
				return;
			}
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (result != null&&result.size()>0) {
				DalvonixApp.cache.put(url, result);
				// Only the final page can be short, so its real size replaces the guess made in
				// onCreate.
				if(page==viewGroup.getPageCount()){
					viewGroup.setLastPageSize(result.size());
				}
			} else {
				// An empty or failed list schedules nothing, and the page's views keep their
				// spinners.
				return;
			}
			// The position is checked against the fetched list; for example, position 3 on a list
			// of 2 schedules no load.
			if(position<result.size()){
				willLoadImage(page,position,time);	
			}
		}
	}
	
	/**
	 * Tries the stored copy of one picture first. If it is missing, it clears the view and
	 * schedules a delayed download.
	 */
	class FillViewTask implements Runnable {		
		private int page;
		private int position;
		private String url;
		private int time;
		/**
		 * Captured when the task is built; if the picture is already shown, the task skips reading
		 * it.
		 */
		private boolean shown;
		public FillViewTask(int page,int position,String url,int time) {
			this.page=page;
			this.position=position;
			this.url=url;
			this.time=time;
			// Built on the main thread, so the view hierarchy is read there.
			this.shown=viewGroup.findViewWithTag(page + "_" + position + "_on")!=null;
		}
		@Override
		public void run() {
			if(shown){
				// For an already-shown picture only the current one (time 0) refreshes the star
				// through the handler; shown neighbours need nothing.
				if(time==0){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;		
					msg.what =DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}				
			}else{
				Bitmap bitmap=DalvonixTools.readImage(context, url);
				if(bitmap==null){
					// A null bitmap resets the view, then the same delay is passed on to the
					// download.
					handlerShowImage(page,position,null);						
					willLoadImage(page,position,time);
				}else{
					handlerShowImage(page,position,bitmap);							
				}
			}			
		}
	}
	
	private int nextPage(int currPage, int posi) {
		// Each page holds 4 pictures: page 2 position 3 is followed by page 3 position 0, and page
		// 2 position 1 by page 2 position 2.
		return posi == 3 ? currPage + 1 : currPage;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	private int prevPage(int currPage, int posi) {
		// Page 2 position 0 is preceded by page 1 position 3. At page 1 position 0 this gives page
		// 0, which checkPageFill ignores.
		return posi == 0 ? currPage - 1 : currPage;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}
	
	/**
	 * ad module
	 */	
	private void initAdView() {  
		// Config expire timeout for ad service in milliseconds
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); 
		// Test mode
		AdWhirlTargeting.setTestMode(false);
		// Create an ad whirl layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, this.getString(R.string.adwhirl_key));
		// Calculate the size
		float DENSITY = this.getResources().getDisplayMetrics().density;
		// The banner size is in density-independent units, converted to pixels with rounding;
		// density 1.5 gives 320 * 1.5 + 0.5 = 480.5, truncated to 480, and 52 gives 78.
		int ADWHIRL_WIDTH = (int) (320 * DENSITY + 0.5f);
		int ADWHIRL_HEIGHT = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(ADWHIRL_WIDTH, ADWHIRL_HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The banner is added to the root RelativeLayout, so it overlays the photo at the bottom
		// center.
		RelativeLayout myLayout = (RelativeLayout) this.findViewById(R.id.photoview);
		myLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		myLayout.invalidate();
	}
}
