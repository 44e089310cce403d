/*
 * Lets the user pick an image from the device, checks its size and width-to-height ratio, and
 * uploads it with an email, description, source URL and up to three server-provided tags. onCreate
 * opens the picker and starts TagsTask at the same time. TagsTask fills tags in the background and
 * then creates tagsAdapter on the UI thread, which makes the tag dialog usable. onActivityResult
 * keeps an accepted image in bm, and the tag dialog's OK stores the chosen values in tag_text.
 * onClick checks these before UploadTask sends them off behind a progress dialog.
 */
package com.dalvonix.coolcolorwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.coolcolorwallpapers.data.DalvonixTags;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DalvonixTools;
import com.dalvonix.coolcolorwallpapers.util.HttpUtils;
import com.dalvonix.coolcolorwallpapers.util.Regex;
import com.dalvonix.coolcolorwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传图片
 */
public class UploadActivity extends Activity implements View.OnClickListener{

	/**
	 * Request code for the image picker. onActivityResult acts only on results carrying this code.
	 */
	static final public int ACTIVITY_GET_IMAGE = 0;
	/**
	 * Matches any image type, not only JPEG.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	
	InputStream result =null;
	/**
	 * Holds the accepted picked image, or null when none has been accepted. A null here makes the
	 * upload button reopen the picker.
	 */
	Bitmap bm;
	AutoCompleteTextView email;
	EditText upload_desc,upload_source_url;
	TextView upload_tags;
	DalvonixApp app;
	ImageView img1;
	/**
	 * Filled by TagsTask on a background thread and read by the adapter and the tag dialog. Each
	 * entry's check flag is the current selection.
	 */
	ArrayList<DalvonixTags> tags =new ArrayList<DalvonixTags>(); 
	/**
	 * Stays null until TagsTask publishes progress 0. The tags click and the SHOW_TAGS dialog both
	 * check for null.
	 */
	TagsAdapter tagsAdapter;
	/**
	 * Values of the chosen tags, each followed by ';'. An empty string means no tag is chosen, and
	 * that blocks the upload.
	 */
	String tag_text ="";
	
	private final int CHOOSE_PIC=1;
	private final int SHOW_TAGS=2;
	private final int UPLOAD_PIC=3;
	
	ProgressDialog uploadDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app =(DalvonixApp)getApplication();
		// loadSetting runs before upload_users is handed to the email suggestions adapter below.
		DalvonixTools.loadSetting(this);
		img1 =(ImageView) findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		email =(AutoCompleteTextView)findViewById(R.id.email);
		upload_desc =(EditText)findViewById(R.id.upload_desc);
		upload_source_url =(EditText)findViewById(R.id.upload_source_url);
		upload_tags =(TextView)findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		ArrayAdapter<String> adapter = null;
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		openAlbum();
		new TagsTask().execute("");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		AlertDialog.Builder builder;
		switch (id) {
		// The button labelled cancel closes the activity, and the one labelled OK reopens the
		// picker.
		case CHOOSE_PIC:
			builder =new  AlertDialog.Builder(this).setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAlbum();
				}
			});
			dialog=builder.create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if(null == tagsAdapter){
				return null;
			}
			builder =new AlertDialog.Builder(this).setTitle(
					R.string.tags_title)  
            .setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() { 
                  
                @Override 
                public void onClick(DialogInterface dialog, int which) {
                	// which indexes tags directly, because the adapter shows the same list in the
                	// same order.
                	DalvonixTags at =tags.get(which);
                	if(at.isCheck()){
                		at.setCheck(false);
                		tagsAdapter.notifyDataSetChanged();
                	}else{
						//检测选中数量
						int count=0;
						for(DalvonixTags aTags:tags){
							if(aTags.isCheck()){
								count++;
							}
						}
						// At most three tags can be checked. A fourth is refused with a toast,
						// while unchecking is never blocked.
						if(count>=3){
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						}else{
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();	
						}                		                		
                	}
                } 
            }).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() { 
                  
                @Override 
                public void onClick(DialogInterface dialog, int which) { 
                	//do nothing 
                } 
            }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() { 
    
                @Override 
                public void onClick(DialogInterface dialog, int which) { 
                	//set tags
                	StringBuffer sendText =new StringBuffer();
                	StringBuffer showText =new StringBuffer();
                	// For checked tags with values a and b, this sends "a;b;" and shows their
                	// names as "TagA,TagB,", keeping the trailing separators.
                	for(int i=0;i<tags.size();i++){
                		DalvonixTags aTags =tags.get(i);
                		if(aTags.isCheck()){
                			sendText.append(aTags.getValue());
                			sendText.append(";");
                			showText.append(aTags.getTag());
                			showText.append(",");
                		}
                	}
                	tag_text =sendText.toString();
                	upload_tags.setText(showText.toString());
                } 
            }); 
			dialog=builder.create();
			break;
		case UPLOAD_PIC:
			// Kept in uploadDialog so UploadTask can dismiss it when the upload ends.
			uploadDialog =new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog =uploadDialog;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * 访问手机相册
	 */
   private void openAlbum() 
   { 
       Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
       intent.addCategory(Intent.CATEGORY_OPENABLE); 
       intent.setType(MIME_TYPE_IMAGE_JPEG); 
       startActivityForResult(intent,ACTIVITY_GET_IMAGE); 
   } 
	
   @Override 
   protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
   // A cancelled pick leaves bm and the preview as they were.
   if(resultCode == RESULT_OK) 
   { 
          ContentResolver resolver = getContentResolver(); 
           /*  此处的用于判断接收的Activity是不是你想要的那个 */ 
           if (requestCode == ACTIVITY_GET_IMAGE) { 

               try { 
            	    //获得图片的uri 
                    Uri originalUri = data.getData(); 
                    // A URI that cannot be opened throws FileNotFoundException, which the
                    // IOException handler below catches.
                    result =resolver.openInputStream(originalUri);		                         

                    bm =BitmapFactory.decodeStream(result);
                    // Data that does not decode as an image brings up the CHOOSE_PIC dialog.
                    if(bm ==null){
                    	showDialog(CHOOSE_PIC);
                    	return;
                    }
                    float h =bm.getHeight();
                    float w =bm.getWidth();
                    // Either dimension is enough to pass the size test. For example, 600x480
                    // passes here on its height, but its ratio of 1.25 fails below.
                    if(w>=640||h>=480){
                    	float scale =w/h;
                    	AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
                    	// The ratio is compared exactly as a float. 1024x768 gives 1.3333334f,
                    	// which equals the first literal, and 960x800 gives 1.2f.
                    	if(scale==1.33333334f||scale==1.2f||scale==1.1241218f){
                    		//set pic view
                    		img1.setImageBitmap(bm);
                    	}else{
                    		bm.recycle();
                    		// a recycled bitmap must not be uploaded later
                    		bm =null;
                    		showDialog(CHOOSE_PIC);
                    		
                    	}
                    }else{
                    	bm.recycle();
                    	bm =null;
                    	showDialog(CHOOSE_PIC);
                    }
               } catch (IOException e) { 
                     System.out.println(e.getMessage()); 
               }    
           }         
   }
} 
   
   
   @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_pic:
			// The checks run in this order: empty email, no tags, email format, then whether an
			// image is held.
			String emailtext=email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this, R.string.email_error);
			}else if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(this, R.string.tags_error);
			}else if(!Regex.checkEmail(emailtext, 5)){
				DalvonixTools.tolMessage(this, R.string.email_error);
			}else{
				// 上传 
				if(null == bm ){
					//重新选图
					openAlbum();
				}else{
					String description =upload_desc.getText().toString();
					String source_url =upload_source_url.getText().toString();
					// The order of these arguments must match params[0] to params[3] in
					// UploadTask.doInBackground.
					new UploadTask().execute(emailtext,description,source_url,tag_text);
				}
				
			}
			break;
		case R.id.upload_tags:
			if(null != tagsAdapter){
				showDialog(SHOW_TAGS);
			}
			break;		
		default:
			break;
		}
	}
	
   	class UploadTask extends AsyncTask<String, String, String>{

		//1.预备
		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		//2.执行中
		@Override
		protected String doInBackground(String... params) {
			String urlString ="https://pics.wallpaper-host.example/uploadimg2.php";
			// bm is read when doInBackground runs, not when execute was called.
			return HttpUtils.uploadImage(urlString,params[0],params[1],params[2],params[3],bm);
		}
		
		
		//3.执行结果		

		@Override
		protected void onPostExecute(String result) {
			// The typed email is saved whatever the upload result.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if(null!=uploadDialog && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// An empty result counts as a failed upload. Any other text is shown as it is in an
			// alert.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}
		
	}
   	
   	/**
   	 * Reads the outer tags list directly, so it needs notifyDataSetChanged after each change to a
   	 * check flag or bitmap.
   	 */
   	class TagsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView;
			if(null==convertView){
				LayoutInflater inflater;
				inflater =LayoutInflater.from(UploadActivity.this);			
				mView =inflater.inflate(R.layout.tagsitem, null);
			}else{
				mView = convertView;
			}
			final ImageView child_icon =(ImageView)mView.findViewById(R.id.tags_icon);
			final TextView child_text = (TextView)mView.findViewById(R.id.tags_text);
			final CheckBox tags_check = (CheckBox)mView.findViewById(R.id.tags_check);
			// The checkbox takes no clicks or focus, so taps reach the row and the dialog's item
			// listener changes the check flag.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag =tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return mView;
		}
   		
   	}
   private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {  
			String url ="http://pics.wallpaper-host.example/tags";
			        
			// get json
			String result =HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// With no response the adapter is never created, and tapping the tags field does
			// nothing.
			if(result ==null){
				return null;
			}
			try {
				JSONArray ja = null;
				ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags =new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Creates the adapter on the UI thread only after the whole list is parsed. Each
				// icon that follows triggers progress 1, which depends on that adapter already
				// existing.
				publishProgress(0);
				for(DalvonixTags aTags:tags){
					// Cover URLs are rewritten with "s48" before they are fetched and cached.
					Bitmap bitmap =DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(),"s48"));
					if(bitmap !=null){
						//cate set pic
						aTags.setBitmap(bitmap);
						publishProgress(1);
					}
				}
			} catch (JSONException e) {
				// If parsing fails partway, tags parsed so far stay in the list, but progress 0 is
				// never published, so no adapter is made.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress updates run on the UI thread in the order they were published, so case 0
			// always comes before any case 1.
			switch (values[0]) {
			case 0:
				tagsAdapter =new TagsAdapter();
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
   	   	  
}
