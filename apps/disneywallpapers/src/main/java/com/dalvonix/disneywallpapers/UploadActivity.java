/*
 * Lets the user pick a local image, choose up to three server-supplied tags, enter an email, a
 * description and a source URL, and upload the image in the background. onCreate opens the image
 * picker and starts TagsTask at once; onActivityResult decodes the chosen image into bm and keeps
 * it only if its size and aspect ratio pass. TagsTask fills the shared tags list and creates
 * tagsAdapter, which the SHOW_TAGS dialog needs before it can open. The dialog's alert_ok button
 * turns the checked tags into tag_text, and the upload click checks email, tag_text and bm before
 * UploadTask sends them with the image.
 */
package com.dalvonix.disneywallpapers;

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

import com.dalvonix.disneywallpapers.data.DalvonixTags;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;
import com.dalvonix.disneywallpapers.util.HttpUtils;
import com.dalvonix.disneywallpapers.util.Regex;
import com.dalvonix.disneywallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the picker; onActivityResult handles only this code and only with
	 * RESULT_OK.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	/**
	 * The picker filter matches every image type.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	DalvonixApp app;
	InputStream result = null;
	ImageView img1;
	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	/**
	 * Filled by TagsTask on a worker thread; the adapter and the dialog listeners index the same
	 * list, so a dialog position is an index into tags.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Semicolon-joined tag values sent with the upload, written only by the tag dialog's alert_ok
	 * button.
	 */
	String tag_text = "";
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	/**
	 * Set in onActivityResult, checked by the upload click and read by UploadTask on its worker
	 * thread.
	 */
	Bitmap bm = null;
	TagsAdapter tagsAdapter;
	ProgressDialog uploadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app = ((DalvonixApp) getApplication());
		DalvonixTools.loadSetting(this);
		img1 = (ImageView) findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		email = (AutoCompleteTextView) findViewById(R.id.email);
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		upload_source_url = (EditText) findViewById(R.id.upload_source_url);
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");

		openAlbum();

		// The tag fetch runs while the picker is open, so tags may already be there when the user
		// returns.
		new TagsTask().execute("");
	}

	private void openAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(intent, ACTIVITY_GET_IMAGE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Shown when the image cannot be decoded or is rejected for size or ratio.
		case CHOOSE_PIC:
			dialog =new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button labelled alert_cancel closes the screen, while alert_ok opens
						// the picker again.
						UploadActivity.this.finish();
					}
				}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					@Override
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
			// A managed dialog is built on its first showDialog and reused later, so it keeps this
			// adapter and sees later icon loads through notifyDataSetChanged.
			dialog = new AlertDialog.Builder(this).
			setTitle(R.string.tags_title).
			setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DalvonixTags at = tags.get(which);
					if (at.isCheck()) {
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					} else {
						// The count is taken before the tapped tag is checked, so with three
						// already checked a fourth is refused; unchecking is always allowed.
						int count = 0;
						for (DalvonixTags aTags : tags) {
							if (aTags.isCheck()) {
								count++;
							}
						}
						
						// at most three tags can be selected
						if (count >= 3) {
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						} else {
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Toggles made in the list stay on the tags, while tag_text and the label keep
					// their earlier values.
					return;
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With tags of values a and b checked, tag_text becomes "a;b;" and the label
					// shows their names joined as "A,B,", each with a trailing separator.
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for (int i = 0; i < tags.size(); i++) {
						DalvonixTags aTags = tags.get(i);
						if (aTags.isCheck()) {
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
				uploadDialog = new ProgressDialog(UploadActivity.this);
				uploadDialog.setMessage(getString(R.string.uploading));
				uploadDialog.setIndeterminate(true);
				uploadDialog.setCancelable(true);
				dialog = uploadDialog;
			break;
		}
		return dialog;
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver resolver = this.getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					// A stream that is not a decodable image gives a null bitmap and reopens the
					// choice dialog.
					if (bm == null) {
						this.showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// Only an image smaller in both directions is rejected here: 600 by 500
					// passes, since its height is not below 480.
					if (w < 640 && h < 480) {
						bm.recycle();
						this.showDialog(CHOOSE_PIC);
					} else {
						// The ratio is compared exactly as floats: 1024 by 768 gives the same
						// float as 4.0f / 3 and is accepted, while 1000 by 768 is not.
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						// only 4:3, 6:5 and 1440:1281 images are accepted
						if (scale == 4.0f / 3 || scale == 6.0f / 5||scale ==(float)1440/1281) {
							img1.setImageBitmap(bm);
						} else {
							bm.recycle();
							this.showDialog(CHOOSE_PIC);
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
			String emailtext = email.getText().toString();
			// Checks run in this order: empty email, no tags chosen, bad email format, then no
			// image; the first failure stops the upload.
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
			if (bm == null) {
				// Without an image the picker opens again instead of showing a message.
				openAlbum();
				return;
			}
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			// The parameter order must match the arguments UploadTask passes to uploadImage.
			new UploadTask().execute(emailtext,description,source,tag_text);
			break;

		case R.id.upload_tags:
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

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
			// Recycled rows are refilled in full below, so no state from an earlier position
			// remains.
			if (convertView == null)
				convertView = View.inflate(UploadActivity.this,
						R.layout.tagsitem, null);
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox takes no clicks or focus, so a tap on the row reaches the dialog's item
			// listener, which toggles the tag.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
	}
	
	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// The UPLOAD_PIC dialog can be cancelled by the user, but the upload keeps running.
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.upload-service.example/uploadimg2.php";
			return HttpUtils.uploadImage(url,params[0],params[1],params[2],params[3],bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A null or empty reply is shown as a failure toast; any other reply is shown to the
			// user as text.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
				return;
			} else {
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}
	}
	
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.upload-service.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// Without an answer no adapter is created, so the tag dialog never opens and the
			// upload stays blocked at the tag check.
			if (result == null) {
				return null;
			}
			try {
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					DalvonixTags tag = new DalvonixTags();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					tag.setTag(jsonObject.getString("tag"));
					tag.setValue(jsonObject.getString("value"));
					tag.setCover(jsonObject.getString("cover"));
					// The adapter does not exist yet, so no view reads the list while it grows.
					tags.add(tag);
				}
				// Published once after every tag is parsed; the UI thread then creates the
				// adapter, which the icon updates below depend on.
				publishProgress(0);

				for (DalvonixTags tag : tags) {
					// Icons are fetched one by one after the list is shown, each success
					// refreshing the rows.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							UploadActivity.this,
							StringUtil.reDoUrl(tag.getCover(), "s48"));
					if (bitmap != null) {
						tag.setBitmap(bitmap);
						publishProgress(1);
					}
				}
			} catch (JSONException e) {
				// A parse error ends the task before the adapter is created, so tags parsed so far
				// stay in the list but cannot be chosen.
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
				// Always follows value 0 from the same task, so tagsAdapter is already set.
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

}
