/*
 * Lets the user pick an image, accepts it only if it is large enough and has one of three
 * width-to-height ratios, lets them choose up to three tags fetched from a server, and uploads the
 * image with an email, description, source URL and the tags in the background. onCreate opens the
 * picker and starts TagsTask. onActivityResult decodes the picked image into bm. The tags dialog
 * writes tag_text. The upload button checks these fields and then runs UploadTask, which reads bm
 * directly. The shared fields bm, tags, tag_text and tagsAdapter carry state between these steps.
 */
package com.dalvonix.friendquoteswallpapers;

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

import com.dalvonix.friendquoteswallpapers.data.DalvonixTags;
import com.dalvonix.friendquoteswallpapers.util.AWLog;
import com.dalvonix.friendquoteswallpapers.util.DalvonixTools;
import com.dalvonix.friendquoteswallpapers.util.HttpUtils;
import com.dalvonix.friendquoteswallpapers.util.Regex;
import com.dalvonix.friendquoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener{
	/**
	 * The value is a wildcard, so the picker offers images of any subtype, not just JPEG.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	
	ImageView img1;
	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	DalvonixApp app;
	InputStream result = null;
	/**
	 * Filled by TagsTask on its background thread and read by the adapter and the tags dialog;
	 * each entry's check flag records whether the user selected it.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	
	/**
	 * Semicolon-terminated values of the checked tags; it stays empty until the dialog's OK button
	 * is pressed, and upload is refused while it is empty.
	 */
	String tag_text = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app = ((DalvonixApp)this.getApplication());
		DalvonixTools.loadSetting(this);
		
		img1 = (ImageView) findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		email = (AutoCompleteTextView) findViewById(R.id.email);
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		upload_source_url = (EditText) findViewById(R.id.upload_source_url);
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		
		// The email field suggests entries from DalvonixTools.upload_users as the user types, but
		// starts out blank.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
                android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);  
		email.setAdapter(adapter); 
		email.setText(""); 
		openAlbum();
		
		// Tags are fetched while the picker is open; doInBackground ignores the passed argument.
		new TagsTask().execute(new String[]{""});
	}
	
	/**
	 * Set by onActivityResult; onClick starts an upload only when this is non-null, otherwise it
	 * reopens the picker.
	 */
	Bitmap bm = null;

	private void openAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(intent, ACTIVITY_GET_IMAGE); // 第二个参数仅是请求码
	}

	/**
	 * Ids for showDialog; Android builds each managed dialog through onCreateDialog the first time
	 * and reuses it afterwards.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CHOOSE_PIC:
			dialog =  new AlertDialog.Builder(this)
            .setMessage(R.string.pic_size_error)
            .setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                }
            })
            .setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                 	openAlbum();
                }
            })
            .create();
			
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if(tagsAdapter == null){
				return null;
			}
			// Passing -1 preselects no row; the click handler toggles the tag's own check flag, so
			// several rows can end up checked.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DalvonixTags at = tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						// 最多只能选择 3 个标签
						int count = 0;
						for(DalvonixTags aTags:tags){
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
			}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For checked tags with labels X and Y and values x and y, this sets tag_text
					// to "x;y;" and the label text to "X,Y,". Cancel keeps the toggled flags but
					// leaves both texts unchanged.
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for(int i=0; i<tags.size();i++){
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
			break;
		case UPLOAD_PIC:
			// Kept in a field so onPostExecute can dismiss it; backing out closes the dialog but
			// does not stop the running task.
			uploadDialog = new ProgressDialog(this); 
			uploadDialog.setMessage(getString(R.string.uploading)); 
			uploadDialog.setIndeterminate(true); 
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		default:
			dialog = null;
			break;
		}
		
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick changes nothing, so bm keeps its earlier value.
		if (resultCode == RESULT_OK) {
			
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData(); // 获得用户选择图片的URI
					result = 
							resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					if(bm == null){
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// 图片尺寸过小
					if(w < 640 && h < 480){
						bm.recycle();
						showDialog(CHOOSE_PIC);
						return;
					}else{
						// 只接受指定宽高比的图片
						float scale = w/h;
						AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
						if(scale == 4f/3f || scale == 1.2f || scale == 1.1241218f){
							img1.setImageBitmap(bm);
						}else{
							bm.recycle();
							showDialog(CHOOSE_PIC);
							return;
						}
					}
				} catch (IOException e) {
					System.out.println(e.getMessage());
				}
			}
		}
	}
	
	ProgressDialog uploadDialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_tags:
			if(tagsAdapter != null){
				showDialog(SHOW_TAGS);
			}
			break;
		case R.id.upload_pic:
			// Checks run in order: empty email, no tags, malformed email, then missing image,
			// which reopens the picker instead of showing an error.
			String emailtext = email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this, R.string.email_error);
			}else if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(this, R.string.tags_error);
			}else if(!Regex.checkEmail(emailtext,5)){
				DalvonixTools.tolMessage(this, R.string.email_error);
			}else if(bm == null){
				openAlbum();
			}else{
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				// The order of this array matters: doInBackground reads positions 0 to 3 as email,
				// description, source and tags.
				new UploadTask().execute(new String[]{emailtext,description,source,tag_text});
			}
			break;
		default:
			break;
		}
	}
	
	class UploadTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.example/uploadimg2.php";
			// Runs off the UI thread and sends the bitmap from the field, not a copy passed in.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
			
		}

		@Override
		protected void onPostExecute(String result) {
			// The entered email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if(uploadDialog != null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// A null or empty reply counts as failure; any other reply is shown word for word in
			// an alert.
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
		protected Integer doInBackground(String... params) {
			// The reply is expected to be a JSON array of objects, each with "tag", "value" and
			// "cover" strings.
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// With no reply the adapter is never created, so the tags dialog stays unavailable.
			if (result == null) {
				return null;
			}
			try {
				JSONArray ja = new JSONArray(result);
				
				for(int i=0; i<ja.length();i++){
					DalvonixTags dalvonixTags = new DalvonixTags();
					
					JSONObject jb = ja.getJSONObject(i);
					
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					
					tags.add(dalvonixTags);
				}
				
				// Creates the adapter on the UI thread once every entry has been parsed, before
				// any icons are loaded.
				publishProgress(0);
				
				// Icons load one at a time, and each one that succeeds refreshes the list so it
				// appears as it arrives.
				for(DalvonixTags aTags:tags){
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if(bitmap != null){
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
				tagsAdapter = new TagsAdapter();
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Null until the tags are parsed; onClick and onCreateDialog both use it as the signal that
	 * tags are ready.
	 */
	TagsAdapter tagsAdapter;
	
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
			// Recycled rows are reused, so every field is set again below for the current
			// position.
			if(convertView == null){
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox neither takes clicks nor takes focus, so taps on the row go to the
			// dialog's item handler, which owns the check state.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			
			DalvonixTags tag = tags.get(position);
			
			// Before the tag's icon has loaded, its bitmap is null and the icon is left blank.
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			
			return convertView;
		}
		
	}
}
