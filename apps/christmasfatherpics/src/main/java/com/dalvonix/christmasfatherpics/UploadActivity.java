/*
 * Lets a user pick a picture, choose up to three tags fetched from a server, and upload the
 * picture with an email, description and source link. onCreate opens the picker at once and starts
 * TagsTask, which fills the shared tags list and creates tagsAdapter through progress updates.
 * onActivityResult keeps only images of set sizes and ratios in bm. The tag dialog writes the
 * chosen values into tag_text, and the upload button checks these before UploadTask sends
 * everything and shows the reply.
 */
package com.dalvonix.christmasfatherpics;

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

import com.dalvonix.christmasfatherpics.data.DalvonixTags;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;
import com.dalvonix.christmasfatherpics.util.HttpUtils;
import com.dalvonix.christmasfatherpics.util.Regex;
import com.dalvonix.christmasfatherpics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener{

	/**
	 * Request code sent with the picker intent and matched in onActivityResult.
	 */
	public final static int ACTIVITY_GET_IMAGE = 0;
	public final static String MIME_TYPE_IMAGE_JPEG = "image/*";

	/**
	 * Ids for the managed dialogs built in onCreateDialog; showDialog creates each once and reuses
	 * it afterwards.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	ImageView img1;

	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	TagsAdapter tagsAdapter;
	ProgressDialog uploadDialog;
	InputStream result = null;
	DalvonixApp app;
	/**
	 * Accepted image; reset to null on rejection, so a null here makes the upload button reopen
	 * the picker instead of uploading.
	 */
	Bitmap bm = null;
	/**
	 * Filled by TagsTask on its background thread and read by the adapter and the tag dialog; each
	 * entry keeps its own checked flag.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Values of the checked tags, each followed by ";", e.g. "a;b;"; while it is empty, uploading
	 * is refused.
	 */
	String tag_text = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);

		app = (DalvonixApp)this.getApplication();

		DalvonixTools.loadSetting(this); 
		
		img1 = (ImageView)findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		
		email = (AutoCompleteTextView)findViewById(R.id.email);
		upload_desc = (EditText)findViewById(R.id.upload_desc);
		upload_source_url = (EditText)findViewById(R.id.upload_source_url);
		upload_tags = (TextView)findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
				android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);

		email.setAdapter(adapter);
		email.setText("");
		openAlbum();
		
		new TagsTask().execute("");
	}

	private void openAlbum(){
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}


	/**
	 * Because the framework caches managed dialogs, the tag dialog keeps the adapter it was first
	 * built with.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CHOOSE_PIC:
			dialog =  new AlertDialog.Builder(this)
			.setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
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
			dialog =  new AlertDialog.Builder(this)
			.setTitle(R.string.tags_title)
			.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A tap toggles the row's flag, but a new check is refused while three are
					// already on, so at most three tags can be chosen.
					DalvonixTags at = tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						int count = 0;
						for(DalvonixTags aTags : tags){
							if(aTags.isCheck())
								count += 1;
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
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Walks the tags in list order, joining checked values with ";" to send and
					// names with "," to show, each with a trailing separator.
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for (int i = 0; i < tags.size(); i++) {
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
			})
			.create();
			break;
		case UPLOAD_PIC:
			// Kept in a field so UploadTask can dismiss it when the upload ends.
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
		}
		return dialog;
	}

	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		// A cancelled pick is ignored and leaves any earlier image in place.
		if(resultCode == RESULT_OK){
			ContentResolver cr = getContentResolver();

			switch(requestCode){
			case ACTIVITY_GET_IMAGE:
				try {
					/* 取得图片的URI */
					Uri original_uri = data.getData() ;

					/* 取得图片 */
					result = cr.openInputStream(original_uri);

					bm = BitmapFactory.decodeStream(result);
					// A stream that does not decode gets the same dialog as a wrong-sized picture:
					// finish the activity or pick again.
					if(bm == null){
						showDialog(CHOOSE_PIC);
						break;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					boolean isOk = false;
					// Needs width at least 640 or height at least 480, and width divided by height
					// exactly equal to one of three float values. For 1024x768, 1024f/768f is
					// 1.3333334f, equal to (float)(4.00/3), so it passes; 600x500 gives 1.2f and
					// passes; 800x800 gives 1.0 and is rejected.
					if(w >= 640 || h >= 480 ){
						
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						if(scale == (float)(4.00 / 3) || scale == (float)1.2 || scale == (float)1.12412177 ){
							isOk = true;
						}
					}

					if(isOk){
						img1.setImageBitmap(bm);
					}else{
						// Frees the rejected bitmap and drops the reference so it cannot be
						// uploaded later.
						bm.recycle();
						bm = null;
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
			// Checks run in order: empty email, no tags, email format, missing picture; only the
			// last reopens the picker instead of showing a message.
			String emailtext = email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if(!StringUtil.isNull(tag_text)){
				if(Regex.checkEmail(emailtext, 5)){
					if(bm != null){
						String description = upload_desc.getText().toString();
						String source = upload_source_url.getText().toString();
						// Argument order matches the order doInBackground hands them to
						// HttpUtils.uploadImage.
						new UploadTask().execute(emailtext, description, source,tag_text);
					}else{
						openAlbum();
					}
				}else{
					DalvonixTools.tolMessage(this, R.string.email_error);
				}
			}else{
				DalvonixTools.tolMessage(this, R.string.tags_error);
			}
			break;
		case R.id.upload_tags:
			// Taps before the tags have loaded do nothing.
			if(tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;
		default:
		}
	}



	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		protected Integer doInBackground(String... urls) {
			// Expects a JSON array of objects with "tag", "value" and "cover" strings; a missing
			// key throws and stops parsing, keeping the tags added so far.
			String url = "http://images.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			if(result == null)
				return null;
			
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
				//通知加载
				publishProgress(0);
				
				// Icons are fetched one at a time; each that arrives sends progress 1 to redraw
				// the rows.
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = DalvonixTools
							.cacheCategoryImage(UploadActivity.this,
									StringUtil.reDoUrl(aTags.getCover(), "s48"));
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

		/**
		 * Runs on the UI thread, so the adapter is created and refreshed there while the list is
		 * filled in the background.
		 */
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case 0:
				tagsAdapter = new TagsAdapter();
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			}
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
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView)convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.tags_text);
			
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox only mirrors the flag; making it non-clickable and non-focusable lets
			// the row tap reach the dialog's listener, which does the toggling.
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
	 * Uploads bm and the form fields in the background while the progress dialog shows.
	 */
	class UploadTask extends AsyncTask<String, String, String>{

		protected void onPreExecute(){
			showDialog(UPLOAD_PIC);
		}
		protected String doInBackground(String... params) {
			String url = "https://images.example/uploadimg2.php";
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
		}
		protected void onPostExecute(String result){
			// The typed email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if(uploadDialog != null && uploadDialog.isShowing())
				uploadDialog.dismiss();
			// A null or empty reply counts as failure; any other reply is shown as-is in a dialog.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this)
				.setMessage(result)
				.show();
			}
		}

	}
}
