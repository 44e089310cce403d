/*
 * An Android screen for uploading a picked image together with an email, a description, a source
 * and up to three tags. onCreate wires the views and then, straight away, opens the system image
 * picker and starts TagsTask. TagsTask fetches a JSON tag list into the shared tags list, builds
 * tagsAdapter and then loads each tag's icon. onActivityResult decodes the chosen image into bm,
 * keeping it only if it passes size and aspect-ratio checks. The tags dialog writes tag_text, and
 * the upload button validates all inputs before UploadTask sends them off the main thread and
 * shows the server's reply.
 */
package com.dalvonix.festivalwallpapers;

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

import com.dalvonix.festivalwallpapers.data.DalvonixTags;
import com.dalvonix.festivalwallpapers.util.AWLog;
import com.dalvonix.festivalwallpapers.util.DalvonixTools;
import com.dalvonix.festivalwallpapers.util.HttpUtils;
import com.dalvonix.festivalwallpapers.util.Regex;
import com.dalvonix.festivalwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	public static final int ACTIVITY_GET_IMAGE = 0;
	/**
	 * The picker is offered any image subtype, not only JPEG.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	ImageView img1;
	ProgressDialog uploadDialog;
	DalvonixApp app;
	InputStream result = null;
	AutoCompleteTextView email;
	EditText upload_desc,upload_source_url;
	TextView upload_tags;
	TagsAdapter tagsAdapter;
	/**
	 * Filled by TagsTask on its background thread and read by TagsAdapter and the tags dialog,
	 * whose click positions index straight into this list.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Semicolon-joined values of the confirmed tags, such as "x;y;". It stays empty until the tags
	 * dialog is confirmed, and the upload refuses to start while it is empty.
	 */
	String tag_text="";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC=3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app = (DalvonixApp) getApplication();
		DalvonixTools.loadSetting(this);
		img1 = (ImageView) findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		email = (AutoCompleteTextView) findViewById(R.id.email);
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		upload_source_url=(EditText) findViewById(R.id.upload_source_url);
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		openAlbum();
		// Tags load alongside the picker; until onProgressUpdate builds tagsAdapter, taps on the
		// tags field do nothing.
		new TagsTask().execute("");
	}

	private void openAlbum() {
		Intent intent;
		intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(intent, ACTIVITY_GET_IMAGE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CHOOSE_PIC:
			// Shown when the image fails to decode or fails a size or ratio check. The button
			// labelled cancel finishes the activity, and the one labelled ok reopens the picker.
			dialog = new AlertDialog.Builder(UploadActivity.this).setMessage(
					R.string.pic_size_error).setPositiveButton(
					R.string.alert_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							UploadActivity.this.finish();
						}
					}).setNegativeButton(R.string.alert_ok,
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							openAlbum();
						}

					}).create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}
			// showDialog builds each dialog once per id and reuses it, so this list keeps its
			// adapter and its check states are toggled in place between showings.
			dialog=new AlertDialog.Builder(this).setTitle(R.string.tags_title).
			setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DalvonixTags at=tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						// at most three tags may be selected
						int count=0;
						for(DalvonixTags checkedTag:tags){
							if(checkedTag.isCheck()){
								count++;
							}
						}
						if(count>=3){
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						}else{
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			})
			
			.setPositiveButton(R.string.alert_cancel, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			})
			.setNegativeButton(R.string.alert_ok, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Separators are appended after every entry, so values "x","y" with names
					// "X","Y" give tag_text "x;y;" and the label "X,Y,".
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
				})
				
			.create();
			break;
		case UPLOAD_PIC:
			uploadDialog=new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			// Back can close the progress dialog, but UploadTask keeps running and onPostExecute
			// still reports the result.
			uploadDialog.setCancelable(true);
			dialog=uploadDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Set by onActivityResult and read both by onClick, to decide whether an image was chosen, and
	 * by UploadTask on its background thread.
	 */
	Bitmap bm = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves bm as it was.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					// decodeStream returns null for data that is not a decodable image, which
					// routes to the retry dialog.
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// An image is rejected only when both sides are small. For example, 600x500
					// passes because its height is at least 480, while 600x400 fails.
					if (w < 640 && h < 480) {
						bm.recycle();
						showDialog(CHOOSE_PIC);
					} else {
						// only a few fixed aspect ratios are accepted
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						if (scale == 4f / 3f || scale == 6f / 5f
								|| scale == 1.1241218f) {
							img1.setImageBitmap(bm);
						} else {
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_pic:
			// Checks run in order (empty email, no tags, email format, then image) and stop at the
			// first failure.
			String emailtext = email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this,R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(this,R.string.tags_error);
				return;
			}
			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this,R.string.email_error);
				return;
			}
			// With no image chosen, the picker reopens instead of a message being shown.
			if (bm == null) {
				openAlbum();
				return ;
			}
			String description=upload_desc.getText().toString();
			String source=upload_source_url.getText().toString();
			// The argument order must match how doInBackground reads params[0] to params[3].
			new UploadTask().execute(emailtext,description,source,tag_text);
			break;
		case R.id.upload_tags:
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the activity's tags list directly, so after the list or a tag changes,
	 * notifyDataSetChanged is enough to redraw.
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
				convertView = View.inflate(UploadActivity.this,
						R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// A non-clickable, non-focusable checkbox lets row taps reach the dialog's listener,
			// which owns the toggling.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			// The bitmap may still be null until TagsTask has cached this tag's icon.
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
		protected String doInBackground(String... params) {
			String url="https://pics.example/uploadimg2.php";			
			// bm is read from the field at the moment this runs, so a new pick made during the
			// upload would be the image sent.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],params[3],bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is stored whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if(uploadDialog!=null&&uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// An empty or null reply counts as a failure; any other text is shown to the user
			// unchanged.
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
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// With no response, tagsAdapter is never created and the tags field stays inert.
			if (result == null) {
				return null;
			}
			try {
				// Expects an array of objects, each with tag, value and cover keys. A missing key
				// throws, which skips the remaining entries, and if it happens before
				// publishProgress(0) no adapter is ever built.
				JSONArray ja=new JSONArray(result);
				for(int i=0;i<ja.length();i++){
					DalvonixTags dalvonixTags=new DalvonixTags();
					JSONObject jb=ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// The adapter is created on the UI thread only after the whole list is parsed;
				// each icon loaded later triggers a refresh through code 1.
				publishProgress(0);
				for (DalvonixTags dalvonixTags : tags) {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							UploadActivity.this, StringUtil.reDoUrl(
									dalvonixTags.getCover(),
									"s48"));
					if (bitmap != null) {
						dalvonixTags.setBitmap(bitmap);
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
				// Code 1 is published only after code 0, so tagsAdapter already exists here.
				tagsAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	}

}
