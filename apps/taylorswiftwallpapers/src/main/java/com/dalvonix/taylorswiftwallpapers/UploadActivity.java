/*
 * Lets the user pick an image, check its size and shape, choose up to three tags fetched from a
 * server, and upload it with an email, a description and a source link. onCreate opens the picker
 * and starts TagsTask at once. onActivityResult decodes the picked image into the shared field bm,
 * which UploadTask later sends. TagsTask fills the shared tags list in the background and creates
 * tagsAdapter once parsing finishes; the tags dialog opens only after that, and its OK button
 * writes tag_text, which the upload button requires.
 */
package com.dalvonix.taylorswiftwallpapers;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.taylorswiftwallpapers.data.DalvonixTags;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;
import com.dalvonix.taylorswiftwallpapers.util.HttpUtils;
import com.dalvonix.taylorswiftwallpapers.util.Regex;
import com.dalvonix.taylorswiftwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	public static final int ACTIVITY_GET_IMAGE = 0;
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	DalvonixApp app;
	ImageView img1;
	Bitmap bm;
	InputStream result = null;
	AutoCompleteTextView email;
	EditText upload_desc,upload_source_url;
	TextView upload_tags;
	/**
	 * Filled by TagsTask off the main thread and read by the adapter and the tags dialog; each
	 * entry carries its own check state.
	 */
	ArrayList<DalvonixTags> tags=new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Semicolon-joined values of the checked tags, set only by OK in the tags dialog; while empty,
	 * upload is refused.
	 */
	String tag_text="";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int CHOOSE_PIC=1;
	private final int SHOW_TAGS=2;
	private final int UPLOAD_PIC=3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app=(DalvonixApp)getApplication();
		DalvonixTools.loadSetting(this);
		this.img1 = (ImageView)this.findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		email=(AutoCompleteTextView)findViewById(R.id.email);
		upload_desc=(EditText)findViewById(R.id.upload_desc);
		upload_source_url=(EditText)findViewById(R.id.upload_source_url);
		upload_tags=(TextView)findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		// The picked image comes back through onActivityResult under ACTIVITY_GET_IMAGE.
		openAlbum();
		// TagsTask ignores its argument.
		new TagsTask().execute("");
	}
	private void openAlbum(){
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		// The type accepts any image subtype, and the openable category asks for content that can
		// be read as a stream.
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}
	ProgressDialog uploadDialog;
	@Override  
	protected Dialog onCreateDialog(int id) {  
	Dialog dialog=null;
	 switch (id) {
		case CHOOSE_PIC:
			// The positive button (cancel label) closes the screen, and the negative one (ok
			// label) reopens the picker for another try.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		UploadActivity.this.finish();
        	}
        	}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		openAlbum();
        	}
        	}).create(); 
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if(tagsAdapter == null){
				return null;
			}
			// Check state lives on the DalvonixTags objects, not in the list selection, and -1
			// preselects no row. Android builds this dialog once per id and reuses it, so the
			// adapter passed here is the one present on first show.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter,-1 , new DialogInterface.OnClickListener() {
	    	           @Override
	    	           public void onClick(DialogInterface dialog, int which) {
	    	        	   // Unchecking is always allowed. Checking first counts the rows already
	    	        	   // checked, so with three checked a fourth tap only shows a message.
	    	        	   DalvonixTags at=tags.get(which);
	    	        	   if(at.isCheck()){
	    	        		   at.setCheck(false);
	    	        		   tagsAdapter.notifyDataSetChanged();
		    	           }else{
		    	        	   int count=0;
		    	        	   for(DalvonixTags aTags:tags){
		    	        		   if(aTags.isCheck())
		    	        			   count++;
		    	        	   }
		    	        	   if(count>=3)
		    	        		   DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
		    	        	   else{
		    	        		   at.setCheck(true);
		    	        		   tagsAdapter.notifyDataSetChanged();
		    	        	   }
		    	           }
	    	           }
	    	       }).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                       // Cancel keeps any check marks changed in the dialog but leaves tag_text
                       // and the label as they were.
                       public void onClick(DialogInterface dialog, int whichButton) {
                       }
                   }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                    	   // With tags A (value a) and B (value b) checked, sendText becomes
                    	   // "a;b;" and showText "A,B,", with trailing separators kept.
                    	   StringBuffer sendText=new StringBuffer();
                           StringBuffer showText=new StringBuffer();
                           for(int i=0;i<tags.size();i++){
	    	        		   DalvonixTags aTags=tags.get(i);
	    	        		   if(aTags.isCheck()){
	    	        			   sendText.append(aTags.getValue());
	    	        			   sendText.append(";");
	    	        			   showText.append(aTags.getTag());
	    	        			   showText.append(",");
	    	        		   }
	    	        	   }
                           tag_text=sendText.toString();
                           upload_tags.setText(showText.toString());
                       }
				}).create();
			break;
		case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(this);  
			uploadDialog.setMessage(getString(R.string.uploading));  
			uploadDialog.setIndeterminate(true);  
			// Back closes only this dialog; the running UploadTask is not cancelled.
			uploadDialog.setCancelable(true);  
			dialog=uploadDialog;
			break;
		}
	 	return dialog;
	}  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-OK result, such as backing out of the picker, leaves bm and the shown image
		// unchanged.
		if (resultCode == RESULT_OK){
			ContentResolver resolver = getContentResolver();
			if(requestCode == ACTIVITY_GET_IMAGE){
				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					// decodeStream gives null for data that is not a decodable image, which leads
					// to the error dialog.
					bm = BitmapFactory.decodeStream(result);
					if(bm == null){
						UploadActivity.this.showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// The size gate passes if either side is large enough, so 640x200 passes it.
					// The ratio test then uses exact float equality: 800x600 gives 1.3333334f,
					// equal to 4.0f/3, and 1200x1000 gives 1.2f, equal to 6.0f/5.
					if(w>=640 || h>=480){
						float scale=w/h;
						AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
						// only a few fixed aspect ratios are accepted
						if(scale==4.0f/3 
								|| scale==6.0f/5 
								|| scale==1.1241218f){
							img1.setImageBitmap(bm);
						}else{
							bm.recycle();
							UploadActivity.this.showDialog(CHOOSE_PIC);
						}
					}else{
						bm.recycle();
						UploadActivity.this.showDialog(CHOOSE_PIC);
					}
				} catch (IOException e) {
					System.out.println(e.getMessage());
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_pic:
			// Checks run in this order: empty email, empty tags, email format, then image. With no
			// image yet, the button reopens the picker instead of uploading.
			String emailtext=email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				return;
			}
			if(Regex.checkEmail(emailtext, 5)){
				if(bm==null){
					openAlbum();
				}else{
					String description=upload_desc.getText().toString();
					String source=upload_source_url.getText().toString();
					// Argument order matches params[0] to params[3] in UploadTask.doInBackground.
					new UploadTask().execute(emailtext,description,source,tag_text);
				}
			}else{
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
			}
			break;
		case R.id.upload_tags:
			if(tagsAdapter != null){
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}
	class UploadTask extends AsyncTask<String, String, String>{  
        @Override  
        protected void onPreExecute(){  
        	showDialog(UPLOAD_PIC);
        } 
		@Override
		protected String doInBackground(String... params) {
        	String url="https://images.example/uploadimg2.php";
        	// Runs on a background thread and reads the bm field directly. A null or empty return
        	// counts as failure in onPostExecute.
        	return HttpUtils.uploadImage(url,params[0],params[1],params[2],params[3],bm);
		}
		@Override
        protected void onPostExecute(String result){
			// The typed email is saved whether the upload succeeded or not.
			DalvonixTools.updateSetting(UploadActivity.this,email.getText().toString());
			if(uploadDialog!=null&&uploadDialog.isShowing())
	        	uploadDialog.dismiss();
            // On failure a short message appears; otherwise the server's reply text is shown as-is
            // in a dialog.
            if(StringUtil.isNull(result)){
            	DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
            }else{
            	AWLog.i(result);
            	AlertDialog.Builder dialog = new AlertDialog.Builder(UploadActivity.this).setMessage(result);
				dialog.show();
            }
        }
	}
	
	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
        	String url="http://images.example/tags";
        	String result=HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// With no response, tags stays empty and no adapter is made, so the tags dialog never
			// opens and upload stays blocked by the empty tag_text.
			if(result == null){
				return null;
			}
        	try {
				JSONArray ja=new JSONArray(result);
				for(int i=0;i<ja.length();i++){
					DalvonixTags dalvonixTags=new DalvonixTags();
					JSONObject jb=ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// The adapter is created only after every tag is parsed. If parsing throws
				// partway, no adapter is made and the tags dialog never opens. Since 0 is always
				// published before any 1, case 1 in onProgressUpdate never finds a null adapter.
				publishProgress(0);
				for(DalvonixTags aTags:tags){
					// Icons load one at a time after the list is shown. Each one found refreshes
					// the rows, and tags without one keep an empty icon.
					Bitmap bitmap=DalvonixTools.cacheCategoryImage(UploadActivity.this,StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if(bitmap!=null){
						aTags.setBitmap(bitmap);
						publishProgress(1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}  
			return null;
		}

		@Override 
		protected void onProgressUpdate(Integer... values) {
			switch(values[0]){
			case 0:
				tagsAdapter=new TagsAdapter();
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
   class TagsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tags.size();
        }
        @Override
        public Object getItem(int item) {
            return tags.get(item);
        }
        @Override
        public long getItemId(int id) {
            // The row position doubles as its id.
            return id;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, but child views are looked up again on every call.
            if(convertView==null)
            	convertView=View.inflate(UploadActivity.this,R.layout.tagsitem,null);
            	ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
            	TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
            	CheckBox tags_check=(CheckBox) convertView.findViewById(R.id.tags_check);
            	// The checkbox is made non-clickable and non-focusable so taps reach the list row
            	// and the dialog's click listener, which owns the check state.
            	tags_check.setClickable(false);
            	tags_check.setFocusable(false);
            DalvonixTags tag = tags.get(position);
            // The bitmap stays null until TagsTask loads it, which shows no icon.
            child_icon.setImageBitmap(tag.getBitmap());
            child_text.setText(tag.getTag());
            tags_check.setChecked(tag.isCheck());
            return convertView;
        }
    }
}
