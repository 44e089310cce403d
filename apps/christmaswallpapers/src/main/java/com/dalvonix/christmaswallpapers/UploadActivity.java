/*
 * Lets the user pick an image, checks its size and shape, choose up to three tags fetched from a
 * server, and upload the image with an email, description and source link. onCreate opens the
 * picker at once and starts TagsTask. onActivityResult decodes the picked image into the bm field,
 * which UploadTask later sends. Tag choices are toggled on the tags list inside the SHOW_TAGS
 * dialog and become tag_text only when that dialog's OK button is pressed. Dialogs go through the
 * managed showDialog and onCreateDialog pair, keyed by the private int ids.
 */
package com.dalvonix.christmaswallpapers;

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

import com.dalvonix.christmaswallpapers.data.DalvonixTags;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DalvonixTools;
import com.dalvonix.christmaswallpapers.util.HttpUtils;
import com.dalvonix.christmaswallpapers.util.Regex;
import com.dalvonix.christmaswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener{
	
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";  
	/**
	 * Request code passed with the picker intent; onActivityResult only acts on results carrying
	 * it.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;  
	
	/**
	 * Dialog ids for showDialog; onCreateDialog switches on them, and the framework builds each
	 * dialog once and reuses it on later calls.
	 */
	final private int CHOOSE_PIC = 1;
	final private int SHOW_TAGS = 2;
	final private int UPLOAD_PIC = 3;
	
	EditText upload_source_url,upload_desc;
	TextView upload_tags;
	/**
	 * Semicolon-joined values of the checked tags, for example "a;b;". It stays empty until the
	 * tag dialog's OK is pressed, and the upload button refuses to proceed while it is empty.
	 */
	String tag_text = "";
	
	InputStream result = null;
	
	ImageView img1;
	
	/**
	 * Decoded picked image, shared between onActivityResult and UploadTask; it is set to null
	 * whenever the image is rejected, so the upload button reopens the picker instead.
	 */
	Bitmap bm = null;
	
	AutoCompleteTextView email;
	
	DalvonixApp app;
	
	/**
	 * Filled by TagsTask on its background thread, then read by the adapter and the tag dialog;
	 * each entry's check flag records the user's choice.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	
	TagsAdapter tagsAdapter;
	ProgressDialog uploadDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);

		app = ((DalvonixApp)getApplication());
		
		// Runs before the email adapter reads DalvonixTools.upload_users.
		DalvonixTools.loadSetting(UploadActivity.this);
	
		img1 = (ImageView)findViewById(R.id.img1);

		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);

		email = (AutoCompleteTextView)findViewById(R.id.email);
		upload_desc = (EditText)findViewById(R.id.upload_desc);
		upload_source_url = (EditText)findViewById(R.id.upload_source_url);
		upload_tags = (TextView)findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(UploadActivity.this,android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter); 
		
		
		email.setText("");
		
		// The picker opens immediately, so a picked image arrives through onActivityResult while
		// the tag list may still be loading.
		openAlbum();
		
		new TagsTask().execute("");
	}

	private void openAlbum() {
		
		Intent getPicture = new Intent(Intent.ACTION_GET_CONTENT);  
		getPicture.addCategory(Intent.CATEGORY_OPENABLE);  
		getPicture.setType(MIME_TYPE_IMAGE_JPEG);  
		startActivityForResult(getPicture, ACTIVITY_GET_IMAGE);  
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CHOOSE_PIC:
			dialog = new AlertDialog.Builder(UploadActivity.this)
					.setMessage(R.string.pic_size_error)
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									UploadActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {


								@Override
								public void onClick(DialogInterface dialog, int which) {
									openAlbum();
								}
							}).create();
			break;

		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if(tagsAdapter==null){
				return null;
			}
			dialog = new AlertDialog.Builder(UploadActivity.this)
					.setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1, (new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							DalvonixTags tag = tags.get(which);
							if(tag.isCheck()){
								tag.setCheck(false);
								tagsAdapter.notifyDataSetChanged();
							}else{
								// Counts the tags already checked. With three checked, tapping a
								// fourth only shows a message, which keeps at most three tags
								// selected; tapping a checked tag always unchecks it.
								int i=0;
								for(DalvonixTags tagItem:tags){
									if(tagItem.isCheck()){
										i++;
									}
								}
								if(i>=3){
									DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
								}else{
									tag.setCheck(true);
									tagsAdapter.notifyDataSetChanged();
								}
							}
							
						}}))
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								// Cancel only closes the dialog; toggles made while it was open
								// stay on the tags list and are picked up by a later OK.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Builds two strings from the checked tags in list order:
									// values with a trailing ";" for sending, and names with a
									// trailing "," for display, for example "x;y;" and
									// "Red,Blue,".
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									for(int i=0;i<tags.size();i++){
										DalvonixTags tagItem = tags.get(i);
										if(tagItem.isCheck()){
											sendText.append(tagItem.getValue()).append(";");
											showText.append(tagItem.getTag()).append(",");
										}
									}
									tag_text= sendText.toString();
									upload_tags.setText(showText.toString());
								}
							}).create();
			break;
		case UPLOAD_PIC :
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		}
		return dialog;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		// Any other result, such as a cancelled picker, leaves the previous bm untouched.
		if (resultCode == RESULT_OK) {   

			ContentResolver resolver = getContentResolver();  
			
			if (requestCode == ACTIVITY_GET_IMAGE) {   
				try  {  
					Uri originalUri = data.getData();        //获得图片的uri      
					result = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					// A stream that does not decode to a bitmap shows the CHOOSE_PIC dialog, whose
					// cancel button finishes the activity and whose OK button reopens the picker.
					if(bm==null){
						showDialog(CHOOSE_PIC);
						return;
					}
					
					float h = bm.getHeight();
					float w = bm.getWidth();
					
					// Rejected only when both sides are small: 600x400 fails, but 600x1000 passes
					// this test because its height is at least 480.
					if(w<640 && h<480){
						bm.recycle();
						bm = null;
						showDialog(CHOOSE_PIC);
					}else{
						float scale = w/h;
						AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
						// Exact float match on width over height. A 1024x768 or 800x600 image
						// gives 4f/3 and is shown; 1920x1080 gives about 1.78 and is rejected.
						if(scale==4f/3 || scale==1.2f || scale==1.1241218f){
							//比例正确 or 准正确
							img1.setImageBitmap(bm);
						}else{
							bm.recycle();
							bm = null;
							showDialog(CHOOSE_PIC);
						}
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
			//打开图库
			openAlbum();
			break;
			
		case R.id.upload_pic:
			//上传
			String emailtext = email.getText().toString();
			
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);

			}else{
				
				if(StringUtil.isNull(tag_text)){
					DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				}else{
					
					if(!Regex.checkEmail(emailtext,5)){
						//邮箱地址错误
						DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);

					}else{
							if(bm==null){
								openAlbum();
							}else{
								String description = upload_desc.getText().toString();
								String source = upload_source_url.getText().toString();
								
								// Argument order here must match the params indices read in
								// UploadTask.doInBackground.
								new UploadTask().execute(emailtext,description,source,tag_text);
							}
					}
				}
			}
			break;
		case R.id.upload_tags:
			//选择Tag
			if(tagsAdapter!=null){
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

	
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
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// The checkbox ignores touches so that a tap reaches the list row and the dialog's
			// listener, which flips the model flag; the box only mirrors isCheck.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags tagItem = tags.get(position);

			child_icon.setImageBitmap(tagItem.getBitmap());
			child_text.setText(tagItem.getTag());
			tags_check.setChecked(tagItem.isCheck());

			return convertView;
		}
}
	
	private class TagsTask extends
	AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// get the tag list, then their thumbnails
			String url = "http://images.example/tags";
			// The response is expected to be a JSON array of objects with string fields tag, value
			// and cover.
			String result = HttpUtils.requestXML(url);
			
			AWLog.i("tags result:" + result);
			if (result == null) {
				return null;
			}

			try {
				JSONArray jsonTags = new JSONArray(result);
				
				for(int i=0;i<jsonTags.length();i++){
					
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jsonTag = jsonTags.getJSONObject(i);
					
					dalvonixTags.setTag(jsonTag.getString("tag"));
					dalvonixTags.setValue(jsonTag.getString("value"));
					dalvonixTags.setCover(jsonTag.getString("cover"));
					
					tags.add(dalvonixTags);
				}
				// Signals the UI thread to create the adapter once the list is filled. A JSON
				// error before this point leaves tagsAdapter null, so the tags field then does
				// nothing.
				publishProgress(0);
				
				
				for(DalvonixTags tagItem:tags){
					
					// Fetches the "s48" form of each cover URL. Each thumbnail that loads triggers
					// a refresh, so icons appear one by one, and tags whose image fails to load
					// keep no bitmap.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(tagItem.getCover(), "s48"));
					if(bitmap!=null){
						tagItem.setBitmap(bitmap);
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
			// Runs on the UI thread: 0 creates the adapter, and 1 redraws rows after a thumbnail
			// has been attached.
			switch(values[0]){
			case 0:
				tagsAdapter = new TagsAdapter();
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
		 
	 }
	
	class UploadTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			// Shows the indeterminate progress dialog; its id branch in onCreateDialog stores it
			// in uploadDialog so onPostExecute can dismiss it.
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://images.example/uploadimg2.php";
			// The params are email, description, source and tag text, in the order given by
			// onClick; bm is read from the activity field on the background thread.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The entered email is saved through updateSetting whether or not the upload
			// succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if(uploadDialog!=null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// An empty result is treated as failure; otherwise the server's reply text is shown as
			// is in a dialog.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}
	}
}
