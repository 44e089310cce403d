/*
 * Runs a screen where the user picks a wallpaper image, picks up to three tags from a list fetched
 * from a server, fills in email, description and source URL, and uploads it all in the background.
 * onCreate opens the image picker and starts TagsTask at once. onActivityResult keeps an accepted
 * image in bm. The tag dialog writes the chosen tag values into tag_text. The upload button checks
 * these fields and then starts UploadTask, which sends bm. The tags list, tagsAdapter, bm and
 * tag_text are shared between the UI thread and the two background tasks.
 */
package com.dalvonix.funnyanimewallpapers;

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

import com.dalvonix.funnyanimewallpapers.data.DalvonixTags;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimewallpapers.util.HttpUtils;
import com.dalvonix.funnyanimewallpapers.util.Regex;
import com.dalvonix.funnyanimewallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code passed to startActivityForResult; onActivityResult handles only results
	 * carrying this code.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;

	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	

	DalvonixApp app;
	/**
	 * Stream opened on the chosen image's content URI, reassigned on every pick.
	 */
	InputStream result = null;
	AutoCompleteTextView email;
	ProgressDialog uploadDialog;
	EditText upload_desc,upload_source_url;

	ImageView img1;
	TextView upload_tags;
	TagsAdapter tagsAdapter;
	/**
	 * Filled by TagsTask and read by TagsAdapter and the tag dialog; each entry's check flag
	 * records whether the user has selected it.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Checked tag values, each followed by ";", built when the tag dialog is confirmed; the upload
	 * button stays blocked while this is empty.
	 */
	String tag_text = "";

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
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
		upload_source_url = (EditText) findViewById(R.id.upload_source_url);
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		openAlbum();
		// Tags load while the picker is open, so the tag dialog can usually open once the user
		// returns.
		new TagsTask().execute("");
	}

	private void openAlbum(){
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {

		case CHOOSE_PIC:
			dialog= new AlertDialog.Builder(this)
					.setMessage(R.string.pic_size_error)
					.setPositiveButton(R.string.alert_cancel, 
							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}
					)
					.setNegativeButton(R.string.alert_ok, 
							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openAlbum();
									}
								}
					)
					.create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}

			dialog=new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Clicking a checked tag unchecks it; clicking an
										// unchecked tag checks it only if fewer than three are
										// checked, so with three selected a fourth click only
										// shows a toast.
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
											if(count>=3){
												DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
											}else{
												at.setCheck(true);
												tagsAdapter.notifyDataSetChanged();
											}
										}
									}
								}
					)
					.setPositiveButton(R.string.alert_cancel, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								}
					)
					.setNegativeButton(R.string.alert_ok, 
							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// With tags valued a and b checked, sendText becomes
										// "a;b;" for the server and showText lists their names
										// with a trailing comma for display.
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
										tag_text = sendText.toString();
										upload_tags.setText(showText.toString());
									}
								}
					)
					.create();
			break;
		case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			// Cancelling hides the progress dialog only; the UploadTask keeps running.
			uploadDialog.setCancelable(true);
			dialog=uploadDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Decoded image that passed the size and ratio checks, or null; UploadTask uploads whatever
	 * this holds when it runs.
	 */
	Bitmap bm = null;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks return here and leave any earlier image in place.
		if (resultCode != RESULT_OK) {
			return;
		}

		ContentResolver resolver = getContentResolver();

		if (requestCode == ACTIVITY_GET_IMAGE) {
			try {
				Uri originalUri = data.getData();

				result = resolver.openInputStream(originalUri);
				bm = BitmapFactory.decodeStream(result);
				// A null bitmap means the chosen content could not be decoded, so the user is
				// asked to pick again or leave.
				if (bm == null) {
					showDialog(CHOOSE_PIC);
					return;
				}
				float h=bm.getHeight();
				float w=bm.getWidth();
				// A picture is too small only when both sides are below 640x480: 600x400 fails
				// here, while 800x400 passes this check but fails the ratio check below.
				if(w<640 && h<480){
					bm.recycle();
					bm = null;
					showDialog(CHOOSE_PIC);
					
				}else{
					// Width divided by height, so 1024x768 gives exactly 4/3 and is shown, while a
					// portrait image gives a ratio below 1 and is rejected.
					float scale=w/h;
					AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
					// only 4:3, 6:5 and 960:854 images are accepted
					if(scale==4f/3f || scale==6f/5f || scale==1.1241218f){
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
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_pic:
			final String emailtext = email.getText().toString();
			
			// Checks run in this order: email present, tags chosen, email format, image present;
			// the first failure stops the upload.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			
			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}

			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}

			// With no accepted image yet, the picker reopens instead of uploading.
			if (bm == null) {
				openAlbum();
				return;
			}

			final String description = upload_desc.getText().toString();
			final String source = upload_source_url.getText().toString();
			
			// Argument order must match the params indices read in UploadTask.doInBackground.
			new UploadTask().execute(emailtext, description, source,tag_text);
			break;
		case R.id.upload_tags:
			// Before TagsTask publishes its first progress there is no adapter, so tapping the
			// tags field does nothing.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

	

	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);

		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.anime-wallpapers.example/uploadimg2.php";
			// params holds email, description, source URL and tag values, in the order given by
			// onClick; the returned text is shown to the user.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],params[3],bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// Saves the typed email whether or not the upload worked.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			
			if(uploadDialog!=null&&uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			
			// A result that StringUtil.isNull rejects counts as a failed upload and only shows a
			// toast.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this,
						getString(R.string.uploaderr));
				return;
			}
			AWLog.i(result);
			// Any other server reply is shown as-is in a plain dialog.
			new AlertDialog.Builder(UploadActivity.this)
						.setMessage(result).show();
		}

	}
	/**
	 * Reads the shared tags list directly, so notifyDataSetChanged is enough to show newly loaded
	 * icons or check changes.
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
			// The checkbox only mirrors the check flag; row clicks go to the dialog's item
			// listener, which toggles the flag.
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
	 * Loads the tag list as a JSON array, then fetches each tag's icon, and reports stage changes
	 * through publishProgress.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			String url = "http://pics.anime-wallpapers.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// A null response leaves the tags list empty and the adapter uncreated.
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
				// The adapter is created on the UI thread only after every tag entry is in the
				// list.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					// Tags whose icon fetch returns null keep no bitmap and trigger no refresh.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if (bitmap != null) {
						aTags.setBitmap(bitmap);
						publishProgress(1);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The result value is never read; all UI updates happen through onProgressUpdate.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress 0 creates the adapter; progress 1 redraws rows after an icon has loaded.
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
}
