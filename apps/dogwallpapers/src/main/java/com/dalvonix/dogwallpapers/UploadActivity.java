/*
 * Lets the user pick an image through the system picker, checks its size and aspect ratio, and
 * sends it to a server together with an email, description, source link and up to three tags.
 * TagsTask loads the tag list into the shared tags list and creates tagsAdapter once parsing ends.
 * The SHOW_TAGS dialog toggles check marks on those entries, and its OK button writes the chosen
 * values into tag_text. onClick checks the form and hands the fields and bm to UploadTask, which
 * shows the UPLOAD_PIC progress dialog until the reply arrives.
 */
package com.dalvonix.dogwallpapers;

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

import com.dalvonix.dogwallpapers.data.DalvonixTags;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DalvonixTools;
import com.dalvonix.dogwallpapers.util.HttpUtils;
import com.dalvonix.dogwallpapers.util.Regex;
import com.dalvonix.dogwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	public static final int ACTIVITY_GET_IMAGE = 0;
	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	TagsAdapter tagsAdapter;
	ImageView img1;
	InputStream result = null;

	ProgressDialog uploadDialog;

	DalvonixApp app;
	/**
	 * Filled by TagsTask and read by TagsAdapter and the tag dialog, so a dialog row index is also
	 * an index into this list.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	/**
	 * Holds the checked tag values, each followed by ";". It stays empty until the tag dialog's OK
	 * button is pressed, and onClick refuses to upload while it is empty.
	 */
	String tag_text = "";
	private final int CHOOSE_PIC = 1, SHOW_TAGS = 2, UPLOAD_PIC = 3;
	/**
	 * Set in onActivityResult and read by UploadTask on its worker thread. While it is null, the
	 * upload button reopens the picker instead of uploading.
	 */
	Bitmap bm = null;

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

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		// The picker opens as soon as the screen is created, while the tag list loads in parallel.
		openAlbum();
		
		new TagsTask().execute("");
	}

	private void openAlbum() {
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CHOOSE_PIC:
			// The positive button, labelled with the cancel text, closes the whole screen. The
			// negative button, labelled ok, opens the picker again.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					UploadActivity.this.finish();
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					openAlbum();
				}
				
			}).create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}
			// No row starts selected. Each tap toggles the check on the matching tags entry rather
			// than keeping a single choice.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DalvonixTags at = tags.get(whichButton);
					if (at.isCheck()) {
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					} else {
						// Unchecking is always allowed. Checking first counts the entries already
						// checked, so with three checked a fourth tap only shows a message.
						int count = 0;
						for (DalvonixTags aTags : tags) {
							if (aTags.isCheck()) {
								count += 1;
							}
						}

						// at most three tags may be selected
						if (count >= 3) {
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						} else {
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}

				}
			}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				// Cancel leaves tag_text unchanged, but the check marks stay on the tags entries.
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// For example, tags A and B with values a and b, both checked, give tag_text
					// "a;b;" and the text "A,B,". The trailing separators are kept.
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
			// Kept in uploadDialog so UploadTask.onPostExecute can dismiss it.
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
		// A cancelled pick leaves any earlier bm and preview in place.
		if (resultCode != RESULT_OK) {
			return;
		}

		ContentResolver resolver = getContentResolver();
		switch (requestCode) {
		case ACTIVITY_GET_IMAGE:
			try {
				Uri originalUri = data.getData(); // 获得图片的uri

				this.result = resolver.openInputStream(originalUri);

				// Data that cannot be decoded gives null and leads to the CHOOSE_PIC dialog.
				bm = BitmapFactory.decodeStream(this.result);
				if (bm == null) {
					showDialog(CHOOSE_PIC);
					return;
				}
				float h = bm.getHeight();
				float w = bm.getWidth();
				float scale = w / h;
				// The image is rejected here only when both sides are small. For example, 800x400
				// passes this check and goes on to the ratio test.
				if (w < 640 && h < 480) {
					bm.recycle();
					showDialog(CHOOSE_PIC);
				} else {
					AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
					// only a few fixed aspect ratios are accepted
					if (scale == 4f/3 || scale == 1.2f || scale == 1.1241218f) {
						img1.setImageBitmap(bm);
					} else {
						bm.recycle();
						showDialog(CHOOSE_PIC);
					}
				}

			} catch (IOException e) {
				// A stream that fails to open leaves bm as it was.
				System.out.println(e.getMessage());
			}

			break;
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
			// The checks run in order: empty email, no tags chosen, email format, then missing
			// image. The first failure stops the chain.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
			} else if (!Regex.checkEmail(emailtext,5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else if (bm == null) {
				openAlbum();
			} else {
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				// The argument order must match params[0] to params[3] in
				// UploadTask.doInBackground.
				new UploadTask().execute(emailtext, description, source, tag_text);
			}
			break;
		case R.id.upload_tags:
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
			String url = "https://pics.wallpaper-host.example/uploadimg2.php";
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty or null reply shows an error toast. Any other reply is shown in a dialog as
			// the server sent it.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			} else {
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}

	}

	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.wallpaper-host.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no response, no adapter is created, so the tags field ignores clicks.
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
				
				// The adapter is created on the UI thread only after the whole list is parsed.
				// Each icon that arrives afterwards publishes 1 to refresh the rows.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if (bitmap != null) {
						aTags.setBitmap(bitmap);
						publishProgress(1);
					}
				}
			} catch (JSONException e) {
				// A parse failure before publishProgress(0) leaves tagsAdapter null, even if some
				// entries were already added to tags.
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
				// Progress values are delivered in the order they were published, so 0 has already
				// created the adapter by the time a 1 arrives.
				tagsAdapter.notifyDataSetChanged();
				break;
			}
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
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox only mirrors isCheck. Taps reach the list row, and the dialog's click
			// handler changes the state.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}

	}

}
