/*
 * Lets the user pick an image, accepts it only if it passes a size and width-to-height check, lets
 * them choose up to three tags, and uploads it with an email, description and source URL. onCreate
 * opens the image picker at once and starts TagsTask, which fills the shared tags list and builds
 * tagsAdapter. onActivityResult decodes the chosen image into bm, and the tags dialog writes the
 * chosen tag values into tag_text. The upload button checks email, tag_text and bm before
 * UploadTask sends them. All dialogs are built through showDialog with the ids CHOOSE_PIC,
 * SHOW_TAGS and UPLOAD_PIC.
 */
package com.dalvonix.quoteswallpapers;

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

import com.dalvonix.quoteswallpapers.data.DalvonixTags;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DalvonixTools;
import com.dalvonix.quoteswallpapers.util.HttpUtils;
import com.dalvonix.quoteswallpapers.util.Regex;
import com.dalvonix.quoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code for the picker; onActivityResult only handles results carrying it.
	 */
	public final static int ACTIVITY_GET_IMAGE = 0;

	public final static String MIME_TYPE_IMAGE_JPEG = "image/*";
	
	DalvonixApp app;
	
	TextView upload_tags;
	
	/**
	 * Stream opened on the last chosen image; it is kept in this field after decoding.
	 */
	InputStream result = null;
	
	/**
	 * Filled by TagsTask, then read by TagsAdapter and both tags dialog listeners, so list
	 * positions are the same in all three.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	
	TagsAdapter tagsAdapter;
	

	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	
	/**
	 * Values of the checked tags, joined with ";"; it changes only when the tags dialog's
	 * OK-labelled button is pressed.
	 */
	String tag_text = "";
	
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	
	/**
	 * The accepted picture; UploadTask sends it, and the upload button reopens the picker while it
	 * is null.
	 */
	Bitmap bm = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		
		
		app = (DalvonixApp)getApplication();
		DalvonixTools.loadSetting(this);
		
		img1 = (ImageView) findViewById(R.id.img1);

		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		
		email = (AutoCompleteTextView)findViewById(R.id.email);
		upload_desc = (EditText)findViewById(R.id.upload_desc);
		upload_source_url = (EditText)findViewById(R.id.upload_source_url);
		upload_tags = (TextView)findViewById(R.id.upload_tags);
		
		upload_tags.setOnClickListener(this);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");

		// The picker opens as soon as the screen is created, before the user taps anything.
		openAlbum();
		
		new TagsTask().execute("");
		
	}

	private void openAlbum(){
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(intent, ACTIVITY_GET_IMAGE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		 switch (id) {
		 case CHOOSE_PIC:
			 // Shown for an undecodable, too small or badly proportioned image: the
			 // cancel-labelled button closes the activity and the OK-labelled one reopens the
			 // picker.
			 dialog = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error)
				.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						UploadActivity.this.finish();
					}
				}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						openAlbum();
					}
				}).create();
			break;
		 case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}
			 dialog = new AlertDialog.Builder(this)
			 	.setTitle(R.string.tags_title)
			 	.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes tags directly, because the adapter lists tags in the same
						// order.
						DalvonixTags at = tags.get(which);
						if(at.isCheck()){
							at.setCheck(false);
							tagsAdapter.notifyDataSetChanged();
						}else{
							// At most three tags can be checked; tapping a fourth unchecked tag
							// only shows a message.
							int count = 0;
							for(DalvonixTags aTags : tags){
								if(aTags.isCheck()){
									count++;
								}
							}
							if(count >= 3){
								DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
							}else{
								at.setCheck(true);
								tagsAdapter.notifyDataSetChanged();
							}
						}
					}
				})
				.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// With tags "A" (value "a") and "B" (value "b") checked, sendText becomes
						// "a;b;" and the label shows "A,B,".
						StringBuffer sendText = new StringBuffer();
						StringBuffer showText = new StringBuffer();
						for(int i = 0;i < tags.size();i++){
							DalvonixTags at = tags.get(i);
							if(at.isCheck()){
								sendText.append(at.getValue());
								sendText.append(";");
								
								showText.append(at.getTag());
								showText.append(",");
							}
						}
						tag_text = sendText.toString();
						upload_tags.setText(showText.toString());
					}
				}).create();
			break;
		 case UPLOAD_PIC:
			 // Kept in a field so UploadTask.onPostExecute can dismiss it.
			 uploadDialog = new ProgressDialog(this);
			 uploadDialog.setMessage(getString(R.string.uploading));
			 uploadDialog.setIndeterminate(true);   //设置进度条是否根据进度来显示 
			 uploadDialog.setCancelable(true);
			 dialog = uploadDialog;
			break;
		default:
			break;
		 }
		return dialog;
	 }
	
	ProgressDialog uploadDialog;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 通过选择图片，为ImageView设置图片源

		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					// A null bitmap means the stream could not be decoded as an image.
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					
					float h = bm.getHeight();
					float w = bm.getWidth();
					// A picture is rejected as too small only if both sides are short: 600x500
					// passes because its height is not below 480.
					if(w < 640 && h < 480){
						bm.recycle();
						showDialog(CHOOSE_PIC);
					}else{
						float scale = w/h;
						AWLog.i("w:"+w+"h:"+h +"scale:" + scale);
						// The ratio must equal one of three values exactly under float ==; 800x600
						// gives 4/3 and 600x500 gives 6/5, while 1000x600 is rejected.
						if(scale == 4.0f/3.0f || scale == 6.0f/5.0f || scale == 1.1241218f){
							img1.setImageBitmap(bm);
						}else{
							bm.recycle();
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
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.dirctory:
				openAlbum();
				break;
			case R.id.upload_tags:
				if (tagsAdapter != null) {
					showDialog(SHOW_TAGS);
				}
				break;
			case R.id.upload_pic:
				// Checks run in order: the email field is non-empty, tags are chosen, the email
				// format is valid, and an image is present; the first failure stops the upload.
				String emailtext = email.getText().toString();
				if(StringUtil.isNull(emailtext)){
					DalvonixTools.tolMessage(this, R.string.email_error);
					break;
				}
				if(StringUtil.isNull(tag_text)){
					DalvonixTools.tolMessage(this, R.string.tags_error);
					break;
				}
				if(!Regex.checkEmail(emailtext,5)){
					DalvonixTools.tolMessage(this, R.string.email_error);
					break;
				}
				if(bm == null){
					openAlbum();
					break;
				}
				
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				
				new UploadTask().execute(emailtext,description,source,tag_text);
				break;
		}
	}

	ImageView img1;
	

	
	/**
	 * Rows show each tag's icon, name and checked state; the checkbox is neither clickable nor
	 * focusable, so taps reach the dialog's item listener.
	 */
	class TagsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return  tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView)convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox)convertView.findViewById(R.id.tags_check);
			// Without this the checkbox would consume the tap and the dialog's toggle would not
			// run.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
		
	}
	
	class UploadTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}
		@Override
		protected String doInBackground(String... str) {
			String url = "https://images.upload.example/uploadimg2.php";
			// The arguments come in the order given to execute: email, description, source URL,
			// then tag values.
			return HttpUtils.uploadImage(url,str[0],str[1],str[2],str[3],bm);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this,  email.getText().toString());
			if(uploadDialog != null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// An empty result counts as failure; any other text is shown to the user as it
			// arrives.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}
	}
	
	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(String... url) {
			
			String url2 = "http://images.upload.example/tags";
			// On a null response the adapter is never built, so the tags dialog cannot open.
			String result = HttpUtils.requestXML(url2);
			AWLog.i("tags result:" + result);
			if (result == null) {
				return null;
			}
			try {
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				
				// The adapter must be created on the main thread, so progress code 0 is sent once
				// all entries are parsed.
				publishProgress(0);

				for(DalvonixTags aTags : tags){
					// Icons load one by one after the list shows; each icon that loads triggers
					// code 1 to refresh the rows.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if (bitmap != null) {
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
			switch (values[0]) {
			case 0:
				// tag list parsed: build the adapter
				tagsAdapter = new TagsAdapter();
				break;
			case 1:
				// Code 1 only follows code 0 in the same run, so tagsAdapter is already set here.
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
