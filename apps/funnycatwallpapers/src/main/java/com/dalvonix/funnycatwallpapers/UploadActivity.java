/*
 * Lets the user pick an image, checks its size and aspect ratio, and uploads it with an email, a
 * description, a source URL and up to three tags chosen from a list fetched from a server. At
 * creation the activity opens the image picker and starts TagsTask, which fills the shared tags
 * list in the background and creates the adapter on the UI thread. The picked image is decoded
 * into bm in onActivityResult, and it stays null unless it passes the checks. The tags dialog
 * writes the chosen tag values into tag_text. The upload button validates the email, tag_text and
 * bm before UploadTask sends them.
 */
package com.dalvonix.funnycatwallpapers;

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

import com.dalvonix.funnycatwallpapers.data.DalvonixTags;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;
import com.dalvonix.funnycatwallpapers.util.HttpUtils;
import com.dalvonix.funnycatwallpapers.util.Regex;
import com.dalvonix.funnycatwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传图片的Activity
 *
 */
public class UploadActivity extends Activity implements View.OnClickListener{
	/**
	 * Stream opened on the picked image's URI in onActivityResult.
	 */
	InputStream in = null;
	
	DalvonixApp app;
	
	// 获取图像标识符
 	public static final int ACTIVITY_GET_IMAGE = 0;
 	/**
 	 * Dialog ids for showDialog/onCreateDialog; ACTIVITY_GET_IMAGE is instead the request code for
 	 * the picker result.
 	 */
 	private final int CHOOSE_PIC = 1;
 	private final int SHOW_TAGS = 2;
 	private final int UPLOAD_PIC = 3;
 	
	
	ImageView img1;
 	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
 	/**
 	 * Filled by TagsTask off the UI thread and read by TagsAdapter and the tags dialog; each entry
 	 * carries its own checked flag.
 	 */
 	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
 	TagsAdapter tagsAdapter;
 	/**
 	 * Holds the decoded image only after it passes the size and ratio checks, otherwise null;
 	 * UploadTask reads it directly.
 	 */
 	Bitmap bm = null;
 	TextView upload_tags;
 	/**
 	 * Values of the checked tags joined with ";", set when the tags dialog is confirmed; while
 	 * empty, upload is refused.
 	 */
 	String tag_text = "";
 	ProgressDialog uploadDialog;
 	AutoCompleteTextView email;
 	EditText upload_desc;
 	EditText upload_source_url;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app = (DalvonixApp) getApplication();
		DalvonixTools.loadSetting(this);
		
		img1 = (ImageView)findViewById(R.id.img1);
		
		findViewById(R.id.dirctory).setOnClickListener(this);
    	
    	findViewById(R.id.upload_pic).setOnClickListener(this);
    	
    	
    	email = (AutoCompleteTextView) findViewById(R.id.email);
    	upload_desc = (EditText) findViewById(R.id.upload_desc);
    	upload_source_url = (EditText) findViewById(R.id.upload_source_url);
    	upload_tags = (TextView)findViewById(R.id.upload_tags);
    	upload_tags.setOnClickListener(this);
    	// The email field suggests entries from DalvonixTools.upload_users.
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,DalvonixTools.upload_users);
    	
    	email.setAdapter(adapter);
    	email.setText("");
    	 
    	
    	// The picker opens at once while the tag list downloads in parallel.
    	openAlbum();
    	
    	new TagsTask().execute("");
	}
	/**
	 * Parses a JSON array of objects with tag, value and cover fields. It publishes 0 once the
	 * list is built, so the adapter is created on the UI thread. It then loads each cover bitmap
	 * from a rewritten cover URL and publishes 1 after each success so the rows refresh.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.catpics.example/tags";
			//get tags info
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no response the adapter is never created, so tapping the tags field does
			// nothing.
			if (result == null) {
				return null;
			}
			try {
        		JSONArray ja = new JSONArray(result);
        		for(int i = 0; i < ja.length() ; i++){
        			DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
        		}
        		publishProgress(0);
        		for(DalvonixTags at : tags){
        			Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(at.getCover(), "s48"));
        			if(bitmap != null){
        				at.setBitmap(bitmap);
        				publishProgress(1);}
        			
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
        		// Creating the adapter here is what makes the tags click handler open the dialog.
        		tagsAdapter = new TagsAdapter();
				break;
			case 1:
        		tagsAdapter.notifyDataSetChanged();
				break;
			}
        }
	}
	/**
	 * One row per tag, showing its cover bitmap (null until loaded), its name, and a checkbox that
	 * mirrors isCheck.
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
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox)convertView.findViewById(R.id.tags_check);
			// The checkbox takes no taps, so each tap reaches the dialog's item listener, which
			// toggles the flag.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
		
	}
	/**
	 * 打开相册
	 */
 	private void openAlbum(){
 		// Asks for any openable image content; the result returns to onActivityResult with request
 		// code ACTIVITY_GET_IMAGE.
 		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
 		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(intent, ACTIVITY_GET_IMAGE);
 	}
 	/**
 	 * The Activity builds each dialog id once and reuses it on later showDialog calls, so the tags
 	 * dialog keeps the adapter it was first built with.
 	 */
 	protected Dialog onCreateDialog(int id) {
 		Dialog dialog = null;
 		switch (id) {
 		// Shown for an undecodable or unsuitable image; the button labelled cancel closes the
 		// activity, and the one labelled ok reopens the picker.
 		case CHOOSE_PIC:
 			return new AlertDialog.Builder(UploadActivity.this).setMessage(
 					R.string.pic_size_error).setPositiveButton(R.string.alert_cancel,
 					new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int whichButton) {
 							
 							UploadActivity.this.finish();
 						}
 					}).setNegativeButton(R.string.alert_ok,
 					new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int whichButton) {
 							
 							openAlbum();
 						}
 					}).create();
 			
 			
 			
 		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}
			return new AlertDialog.Builder(UploadActivity.this).setTitle(
					R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Unchecking is always allowed. Checking counts the current
									// checks first, so with three already checked a fourth tap
									// only shows a message.
									DalvonixTags at = tags.get(which);
									if(at.isCheck()){
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									}else{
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
							}).setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								// The flags are not reverted here, so the dialog shows them as
								// changed next time while tag_text keeps its last confirmed value.
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
									// Two checked tags with values a and b give tag_text "a;b;"
									// with a trailing separator; with none checked it becomes
									// empty.
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									for(int i = 0 ; i < tags.size() ; i++){
										DalvonixTags aTags = tags.get(i);
										if(aTags.isCheck()){
											sendText.append(aTags.getValue());
											sendText.append(";");
											showText.append(aTags.getTag());
											showText.append(",");
										}
									}
									tag_text = sendText.toString();
									upload_tags.setText(showText.toString());
								}
							}).create();
		case UPLOAD_PIC:
			// Kept in a field so onPostExecute can dismiss it; cancelling only hides the dialog
			// and leaves the task running.
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			return uploadDialog;
		default:
 			break;
 			
 		}
 		return dialog;
 	}
 	protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
 		 
 		// Backing out of the picker leaves any earlier bm in place.
 		if (resultCode == RESULT_OK) {
 			ContentResolver resolver = getContentResolver();
 			Uri originalUri = null; 
 			switch (requestCode) {
 			case ACTIVITY_GET_IMAGE:
 				try {
 					originalUri = imageReturnedIntent.getData();
 					in = resolver.openInputStream(originalUri); 	       
 					bm = BitmapFactory.decodeStream(in);
					// An undecodable stream yields null, which leads to the retry dialog.
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
 					float h = bm.getHeight();
 					float w = bm.getWidth();
 					// An image is refused here only when both sides are small; an 800x400 image
 					// passes this check.
 					if(w < 640 && h < 480){
 						bm.recycle();
 						bm = null;
 		 				showDialog(CHOOSE_PIC);
 		 				return;
 					}
 					float scale = w / h;
 					AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
 					// This is an exact float match. 1280x960 gives 1.3333334, equal to 4.0f/3, and
 					// 1920x1600 gives 1.2; any other ratio is recycled and refused.
 					if(scale == 4.0f / 3 || scale == 6.0f / 5 || scale == 1.1241218f){ //1.3333 1:1.2
 						img1.setImageBitmap(bm);
 					}else{
 						//还是图片不适合
 		 				bm.recycle();
 		 				bm = null;
 		 				showDialog(CHOOSE_PIC);
 					}
 				} catch (IOException e) { 			
 					// On failure bm keeps its previous value and no dialog is shown.
 					System.out.println(e.getMessage());
 				}
 				break;
 			}
 		}
 	}
 	/**
 	 * Parameters go by position: email, description, source URL, tags. They are passed to
 	 * uploadImage together with bm.
 	 */
 	class UploadTask extends AsyncTask<String, String, String> {
    	/* 
    	 * 获得的参数为 email  desc   sourceurl  tags
    	 */
    	@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}
		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.catpics.example/uploadimg2.php";
			
			return HttpUtils.uploadImage(url,params[0],params[1],params[2],params[3],bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString()); //更新Email
			if(uploadDialog != null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			
			// A null or empty reply counts as failure; any other reply text is shown as it is in a
			// dialog.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}
    }
	@Override
	public void onClick(View v) {
		String emailtext = null;
		switch(v.getId()){
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_tags:
			// The tags dialog opens only once TagsTask has created the adapter.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		case R.id.upload_pic:
			emailtext = email.getText().toString();
			// Checks run in order: an empty email, an empty tag_text, then the email format. A
			// missing image reopens the picker instead of showing a message.
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}
			if(!Regex.checkEmail(emailtext, 5)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if(bm == null){
				openAlbum();
				return;
			}
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			
			new UploadTask().execute(emailtext,description,source,tag_text);
			
			break;
		}
		
	}
}
