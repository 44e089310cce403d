/*
 * Lets the user pick an image, check its size and shape, choose up to three tags and upload it
 * with an email, description and source link. onCreate opens the picker at once and starts
 * TagsTask, which fills the shared tags list off the main thread and then creates tagsAdapter;
 * until that happens the tags dialog cannot open. onActivityResult decodes the chosen image into
 * bm, which onClick checks and UploadTask sends from its background thread. The tags dialog writes
 * the chosen values into tag_text, and the upload button refuses to send while it is empty.
 */
package com.dalvonix.mileycyruswallpapers;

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

import com.dalvonix.mileycyruswallpapers.data.DalvonixTags;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DalvonixTools;
import com.dalvonix.mileycyruswallpapers.util.HttpUtils;
import com.dalvonix.mileycyruswallpapers.util.Regex;
import com.dalvonix.mileycyruswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	
	// Variables
	public final static int ACTIVITY_GET_IMAGE = 0;
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	/**
	 * Stream opened on the picked content; it is replaced on each pick and decoded into bm.
	 */
	InputStream result = null;
	ImageView img1;

	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	TagsAdapter tagsAdapter;
	ProgressDialog uploadDialog;
	
	
	DalvonixApp app;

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

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		
		openAlbum();
		new TagsTask().execute("");
	}

	private void openAlbum() {
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}
	
	/**
	 * Dialog ids for showDialog; the activity calls onCreateDialog once per id and reuses that
	 * dialog on later calls.
	 */
	private final int  CHOOSE_PIC = 1;
	private final int  SHOW_TAGS = 2;
	private final int  UPLOAD_PIC = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CHOOSE_PIC:
			// Shown when the picked image fails to decode or fails the size or shape check; the
			// cancel-labelled button closes the screen, while the ok-labelled one reopens the
			// picker.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UploadActivity.this.finish();
				}
			})
			.setNegativeButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAlbum();
				}
			})
			.create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title)
			.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes the shared tags list in the same order the adapter shows it,
					// so a tap toggles that entry's check flag.
					DalvonixTags at = tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						// at most three tags can be selected
						int count = 0;
						for(DalvonixTags aTags : tags){
							if(aTags.isCheck()){
								count++;
							}
						}
						// count covers the tags already checked, so with three checked a fourth
						// tap only shows a toast and leaves its flag off.
						if(count >= 3){
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						}else{
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			})
			
			.setPositiveButton(R.string.alert_cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			
			.setNegativeButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both strings are rebuilt from every checked tag, each item with a trailing
					// separator: tags named A and B with values a and b give a;b; to send and A,B,
					// to show. With none checked, tag_text becomes empty and the upload is
					// blocked.
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for (int i = 0; i < tags.size(); i++) {
						DalvonixTags aTags = tags.get(i);
						if(aTags.isCheck()){
							sendText.append(aTags.getValue())
							.append(";");
							
							showText.append(aTags.getTag())
							.append(",");
						}
					}
				    tag_text = sendText.toString();
					upload_tags.setText(showText.toString());
				}
			})
			
			.create();
			break;
		case UPLOAD_PIC:
			// Kept in a field so onPostExecute can dismiss it; backing out only closes the dialog,
			// as no cancel listener stops the task.
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		default:
			break;
		}

		return dialog;
	}
	/**
	 * Filled by TagsTask's background thread and read by the adapter and the tags dialog; each
	 * entry's check flag is the selection state.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Semicolon-joined values of the confirmed tags, sent as the fourth upload parameter.
	 */
	String tag_text = "";

	
	/**
	 * Last decoded image, shared with UploadTask's background thread.
	 */
	Bitmap bm = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves bm and the preview as they were.
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver resolver = this.getContentResolver();
			
			if (requestCode == ACTIVITY_GET_IMAGE) {

				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					
					// decodeStream returns null when the content cannot be read as an image, which
					// leads to the retry dialog.
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}

					float h = bm.getHeight();
					float w = bm.getWidth();
					
					// An image passes if either side reaches its threshold, and then its
					// width-to-height ratio must equal one of three values exactly: 800x600 gives
					// 4/3 and is shown, 600x500 passes on height and its ratio 1.2 is accepted,
					// while 1280x720 gives about 1.78 and is rejected.
					if(w >= 640 || h >= 480){
						
						float scale = w/h;
						AWLog.i("w:"+w+"h:"+h+"scale:"+scale);

						// only a few fixed aspect ratios are accepted
						if(scale == (float)4/(float)3 || scale == 1.2f || scale == 1.1241218f){
							img1.setImageBitmap(bm);
						}else{
							// Rejected images are recycled before the retry dialog so their pixel
							// memory is released.
							bm.recycle();
							showDialog(CHOOSE_PIC);
						}
					}else{
						bm.recycle();
						showDialog(CHOOSE_PIC);
					}

				} catch (IOException e) {
					System.out.println(e.getMessage());
				}

			}

		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;

		case R.id.upload_pic:
			// Checks run in order and the first failure stops the upload: empty email, no tags
			// confirmed, email failing Regex.checkEmail, then no picture, which reopens the picker
			// instead of showing a message.
			String emailtext = email.getText().toString();
			
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(UploadActivity.this,R.string.email_error);
				break;
			}
			
			if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(UploadActivity.this,R.string.tags_error);
				break;
			}
			
			if(!Regex.checkEmail(emailtext,5)){
				DalvonixTools.tolMessage(UploadActivity.this,R.string.email_error);
				break;
			}
			
			if(bm == null){
				openAlbum();
				break;
			}
			
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();

			// Parameter order must match what doInBackground reads: email, description, source,
			// tags.
			new UploadTask().execute(emailtext,description,source,tag_text);
			
			break;
		case R.id.upload_tags:
			// Taps before TagsTask has created the adapter are ignored.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

	/**
	 * Sends the upload off the main thread, with the progress dialog shown before and the server's
	 * reply handled after.
	 */
	class UploadTask extends AsyncTask<String, String, String> {
	
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		protected String doInBackground(String... param) {
			String url = "https://images.example/uploadimg2.php";
			return HttpUtils.uploadImage(url,param[0],param[1],param[2],param[3],bm);
		}

		protected void onPostExecute(String result) {
			
			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this,email.getText().toString());
			
			if(uploadDialog != null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			
			// A null or empty reply counts as failure; any other text is shown to the user
			// unchanged.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this,getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}
	}

	/**
	 * Shows the shared tags list in the tags dialog, each row with the tag's cached icon, name and
	 * check flag.
	 */
	class TagsAdapter extends BaseAdapter {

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
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The check box ignores touch and focus so the tap reaches the dialog's item listener,
			// which flips the flag and refreshes the list.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			
			DalvonixTags tag = tags.get(position);

			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			
			return convertView;
		}
	}
	
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "https://images.example/tags";
			
			// A null reply leaves tags empty and tagsAdapter null, so the tags dialog never opens.
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			if (result == null) {
				return null;
			}
			
			try {
				JSONArray ja = new JSONArray(result);
				// process
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					// A missing key throws JSONException and ends parsing, with earlier entries
					// kept; if that happens, progress 0 is never sent and the adapter is never
					// created.
					tags.add(dalvonixTags);
				}

				// Progress 0 creates the adapter on the main thread, so the tags dialog works
				// before any icon has loaded.
				publishProgress(0);
				//cache
				for (DalvonixTags aTags : tags) {
					// Icons load one at a time; a null bitmap leaves that tag without an icon and
					// triggers no refresh.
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
			// Runs on the main thread: 0 builds the adapter once, and each 1 redraws the rows with
			// the icons loaded so far.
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
}
