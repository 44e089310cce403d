/*
 * Lets a user choose an image, keeps it only if it is large enough and has one of a few fixed
 * shapes, and sends it to a server with an email, description, source and up to three tags.
 * onCreate opens the image picker at once and starts TagsTask. onActivityResult decodes the picked
 * image into bm, or shows a dialog offering another pick. TagsTask fills the shared tags list and
 * then creates tagsAdapter, which the tags dialog uses to toggle selections. Its OK button builds
 * tag_text. The upload button checks the inputs and starts UploadTask, which shows a progress
 * dialog until the server replies.
 */
package com.dalvonix.abstractwallpapers;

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

import com.dalvonix.abstractwallpapers.data.DalvonixTags;
import com.dalvonix.abstractwallpapers.util.AWLog;
import com.dalvonix.abstractwallpapers.util.DalvonixTools;
import com.dalvonix.abstractwallpapers.util.HttpUtils;
import com.dalvonix.abstractwallpapers.util.Regex;
import com.dalvonix.abstractwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener{
	public final static int ACTIVITY_GET_IMAGE = 0;
	/**
	 * Passed to the picker as its type filter; the wildcard lets it offer any image type.
	 */
	public final static String MIME_TYPE_IMAGE_JPEG="image/*";
	/**
	 * Stream opened on the picked image, read once by BitmapFactory.decodeStream.
	 */
	InputStream result = null;
	AutoCompleteTextView email;
	EditText upload_desc,upload_source_url;
	/**
	 * Filled by TagsTask and read by TagsAdapter and both tag dialogs; each entry's check flag
	 * records whether it is selected.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TextView upload_tags;
	/**
	 * Semicolon-joined values of the checked tags, set only by the OK button of the tags dialog;
	 * while empty, upload is refused.
	 */
	String tag_text = "";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	ImageView img1;
	/**
	 * The accepted image; while null, the upload button reopens the picker instead of uploading.
	 */
	Bitmap bm = null;
	DalvonixApp app;
	ProgressDialog uploadDialog;
	/**
	 * Stays null until TagsTask publishes progress 0, so the tags button and SHOW_TAGS do nothing
	 * before the list arrives.
	 */
	TagsAdapter tagsAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app = (DalvonixApp) this.getApplication();
		DalvonixTools.loadSetting(this);
		img1 = (ImageView) this.findViewById(R.id.img1);
		this.findViewById(R.id.dirctory).setOnClickListener(this);
		this.findViewById(R.id.upload_pic).setOnClickListener(this);
		email = (AutoCompleteTextView) findViewById(R.id.email);
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		upload_source_url = (EditText) findViewById(R.id.upload_source_url);
		
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		
		// The email field suggests addresses from DalvonixTools.upload_users but starts empty.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
			android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);  
		email.setAdapter(adapter);
		email.setText("");
		
		// The picker opens first, and its result comes back through onActivityResult.
		openAlbum();
		
		// Tags load while the user picks an image.
		new TagsTask().execute("");
	}
	private void openAlbum(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
		// CATEGORY_OPENABLE asks only for content that can be opened as a stream, which
		// openInputStream in onActivityResult needs.
		intent.addCategory(Intent.CATEGORY_OPENABLE);  
		intent.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(intent, ACTIVITY_GET_IMAGE);		
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		// Shown for a rejected image: the button labelled cancel closes the activity, and the one
		// labelled ok reopens the picker.
		case CHOOSE_PIC:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UploadActivity.this.finish();
					}

				})
			.setNegativeButton(R.string.alert_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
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
					DalvonixTags at = tags.get(which);
					if (at.isCheck()) {
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					} else {
						// at most three tags may be selected
						int count = 0;
						for (DalvonixTags atags : tags) {
							if (atags.isCheck()) {
								count++;
							}
						}
						// A count of 3 means three tags are already checked, so a fourth is
						// refused with a toast; unchecking is always allowed.
						if (count >= 3) {
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						} else {
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			})
			.setPositiveButton(R.string.alert_cancel,
				new DialogInterface.OnClickListener() {
					// Cancel leaves the toggled check flags in place but does not change tag_text.
					public void onClick(DialogInterface dialog, int which) {
						
					}
			})
			.setNegativeButton(R.string.alert_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Checked tags with values a and b and names A and B give tag_text "a;b;"
						// and the label "A,B,"; the trailing separators are kept.
						StringBuffer sendText = new StringBuffer();
						StringBuffer showText = new StringBuffer();
						for (int i =0; i < tags.size(); i++) {
							DalvonixTags at = tags.get(i);
							if (at.isCheck()) {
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
			// Kept in a field so onPostExecute can dismiss it; cancelling only closes the dialog,
			// and the upload keeps running.
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as backing out of the picker, leaves the earlier image in
		// place.
		if(resultCode == RESULT_OK){
			ContentResolver cr = this.getContentResolver();
			switch(requestCode){
			case ACTIVITY_GET_IMAGE:
				try{
					Uri originalUri = data.getData();
					this.result = cr.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(this.result);
					// decodeStream returns null when the data cannot be decoded as an image.
					if (bm == null) {
						this.showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// Rejected only when both sides are small: 600x500 passes because its height
					// is 480 or more.
					if(w < 640 && h < 480){
						bm.recycle();
						this.showDialog(CHOOSE_PIC);
					}else{
						// only a few fixed aspect ratios are accepted
						float scale = w/h;
						AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
						if(scale == 4f/3 || scale == 120f/100 || scale == 1.1241218f){
							img1.setImageBitmap(bm);
						}else{
							bm.recycle();
							this.showDialog(CHOOSE_PIC);
						}
					}
				}catch(IOException e){
					System.out.println(e.getMessage());
				}
				break;
			}
		}
	}

	/**
	 * Takes its parameters in the order email, description, source, tags, matching the call in
	 * onClick.
	 */
	class UploadTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String requestUrl = "https://pics.upload-host.example/uploadimg2.php";
			// The image sent is whatever the bm field holds when the task runs.
			return HttpUtils.uploadImage(requestUrl, params[0],params[1],params[2],params[3], bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// When StringUtil.isNull judges the reply empty, a toast reports failure; otherwise
			// the server's reply is shown as the dialog text.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			} else {
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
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
			// Checks run in order: email present, tags chosen, email format, image picked; each
			// failure stops with a toast, except a missing image, which reopens the picker.
			String emailtext = email.getText().toString();
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				break;
			}
			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
				break;
			}
			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				break;
			}
			if (bm == null) {
				openAlbum();
				break;
			}
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			new UploadTask().execute(emailtext,description,source, tag_text);
			break;
		case R.id.upload_tags:
			if (tagsAdapter != null) {
				this.showDialog(SHOW_TAGS);
			}
			break;
		}
	}
	private class TagsTask extends AsyncTask<String, Integer, Integer>{
		@Override
		protected Integer doInBackground(String... arg0) {
			String requestUrl = "http://pics.upload-host.example/tags";
			String result = HttpUtils.requestXML(requestUrl);
			AWLog.i("tags result:"+result);
			// With no response, tags stays empty and tagsAdapter stays null, so the tags dialog
			// never opens.
			if (result == null) {
				return null;
			}
			JSONArray ja;
			try {
				ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags at = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					at.setTag(jb.getString("tag"));
					at.setValue(jb.getString("value"));
					at.setCover(jb.getString("cover"));
					UploadActivity.this.tags.add(at);
				}
				// Progress 0 comes only after every entry has parsed, so the adapter is built on
				// the UI thread with the full list; icons load afterwards.
				this.publishProgress(0);
				for (DalvonixTags tag : tags) {
					// Each icon comes from the cover URL rewritten by StringUtil.reDoUrl; a tag
					// whose icon fails keeps a null bitmap.
					Bitmap bm = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(tag.getCover(), "s48"));
					if(bm != null){
						tag.setBitmap(bm);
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
			// Runs on the UI thread: 0 creates the adapter and 1 redraws rows after an icon loads.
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
	/**
	 * Reads tags directly, so check and icon changes show after notifyDataSetChanged.
	 */
	class TagsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int idx) {
			return tags.get(idx);
		}

		@Override
		public long getItemId(int idx) {
			return idx;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView)convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox)convertView.findViewById(R.id.tags_check);
			// The checkbox only displays state; taps go to the dialog's item listener, which owns
			// the check flag.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			
			// A tag whose icon has not loaded shows an empty image.
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
	}
}
