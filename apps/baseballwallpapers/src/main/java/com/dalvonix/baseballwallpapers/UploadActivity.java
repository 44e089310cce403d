/*
 * Lets the user pick an image, checks its size and aspect ratio, lets them choose up to three tags
 * fetched from a server, and uploads the image with an email, description, source and tags.
 * onCreate opens the picker and starts TagsTask at the same time. onActivityResult decodes the
 * chosen image into bm. The tag dialog turns the checked tags into tag_text. The upload button
 * checks every field and then starts UploadTask, which sends bm on a background thread. TagsTask
 * fills tags off the UI thread and creates tagsAdapter only once the tags have been parsed, so the
 * tag dialog cannot open before that.
 */
package com.dalvonix.baseballwallpapers;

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

import com.dalvonix.baseballwallpapers.data.DalvonixTags;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DalvonixTools;
import com.dalvonix.baseballwallpapers.util.HttpUtils;
import com.dalvonix.baseballwallpapers.util.Regex;
import com.dalvonix.baseballwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {

	/**
	 * Used as the picker's type filter; it accepts any image type, so the size and ratio checks in
	 * onActivityResult decide which images are kept.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";

	/**
	 * Request code that onActivityResult matches to recognise the picker's reply.
	 */
	public final static int ACTIVITY_GET_IMAGE = 0;

	AutoCompleteTextView email;

	ImageView img1;

	EditText upload_desc;

	EditText upload_source_url;

	TextView upload_tags;

	ProgressDialog uploadDialog;

	DalvonixApp app;

	InputStream result = null;

	/**
	 * Filled by TagsTask on a background thread, then read by TagsAdapter and the tag dialog; each
	 * element's check flag holds the current selection.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	TagsAdapter tagsAdapter;

	/**
	 * Semicolon-joined values of the checked tags, set only by the tag dialog's OK button; while
	 * it is empty, upload is refused.
	 */
	String tag_text = "";

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1;

	private final int SHOW_TAGS = 2;

	private final int UPLOAD_PIC = 3;

	/**
	 * Decoded image that UploadTask sends; while it is null, the upload button reopens the picker
	 * instead.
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
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");

		// Starts the picker and the tag download together, so the tag list may not be ready when
		// the tags field is first tapped.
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
		// dialog의 종류를 명시하여 id 지정
		Dialog dialog = null;
		// A managed dialog is built once per id on its first showDialog and reused after that, so
		// the SHOW_TAGS dialog keeps the tagsAdapter it was built with.
		switch (id) {
		case CHOOSE_PIC:

			// The positive button, labelled cancel, closes the activity; the negative button,
			// labelled OK, reopens the picker.
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.pic_size_error).setPositiveButton(
					R.string.alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {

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
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// A tap toggles the tag, but a new check first counts the
									// existing checks, so no more than three tags are ever
									// checked; with three checked, a fourth tap only shows a
									// message.
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										int count = 0;
										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck()) {
												count++;
											}
										}

										if (count >= 3) {
											DalvonixTools
													.tolMessage(
															UploadActivity.this,
															getString(R.string.tags_choose_more));
										} else {
											at.setCheck(true);
											tagsAdapter.notifyDataSetChanged();
										}
									}
								}
							})
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								// Cancel leaves the checks as they are but keeps the earlier
								// tag_text and label.
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Both strings are rebuilt from the current checks; for
									// example, checked tags "Red"/"r1" and "Blue"/"b2" give
									// tag_text "r1;b2;" and the label "Red,Blue,". With nothing
									// checked, tag_text becomes empty.
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									for (int i = 0; i < tags.size(); i++) {
										DalvonixTags aTags = tags.get(i);
										if (aTags.isCheck()) {
											sendText.append(aTags.getValue())
													.append(";");
											showText.append(aTags.getTag())
													.append(",");
										}
									}
									tag_text = sendText.toString();
									upload_tags.setText(showText.toString());

								}
							}).create();
			break;
		case UPLOAD_PIC:
			// Stored in a field so that onPostExecute can dismiss it; cancelling it with back
			// closes only the dialog, and UploadTask keeps running.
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A cancelled pick leaves the earlier bm as it was.
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = intent.getData();

					result = resolver.openInputStream(originalUri);

					// A null result means the data could not be decoded as a bitmap, so the picker
					// opens again.
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						openAlbum();
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// Rejects the image only when both sides are below 640x480; for example,
					// 600x500 passes because its height is not below 480.
					if (w < 640 && h < 480) {
						bm.recycle();
						showDialog(CHOOSE_PIC);
						return;
					}
					// The width divided by the height must exactly equal one of three float
					// ratios; for example, 1024x768 gives 4f/3f and is shown, while 1920x1080
					// gives about 1.78 and is rejected.
					float scale = w / h;
					AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
					if (scale != 4.0f / 3.0f && scale != 1.2f && scale != 1.1241218f) {// 4/3
						bm.recycle();
						showDialog(CHOOSE_PIC);
					} else {
						img1.setImageBitmap(bm);
					}

				} catch (IOException e) {
					// If the stream cannot be opened, bm keeps its earlier value and no dialog is
					// shown.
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
			// The checks run in order (empty email, empty tags, email format, then image), and the
			// first one that fails stops the upload.
			String emailtext = email.getText().toString();
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}
			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if (bm == null) {
				openAlbum();
				return;
			}

			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			// The argument order must match the params indexes used in UploadTask.doInBackground:
			// email, description, source, tags.
			new UploadTask().execute(emailtext, description, source, tag_text);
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
			String url = "https://pics.example/uploadimg2.php";
			// Runs off the UI thread and reads bm at that moment; the returned reply decides the
			// result shown in onPostExecute.
			return HttpUtils.uploadImage(url, params[0], params[1],
					params[2], params[3], bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is passed to updateSetting whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText()
					.toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A reply that StringUtil.isNull accepts shows the error toast; any other reply is
			// shown as-is in a dialog.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this,
						getString(R.string.uploaderr));
			} else {
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result)
						.show();
			}

		}
	}

	/**
	 * Adapter over the shared tags list; each row's id is its position.
	 */
	class TagsAdapter extends BaseAdapter {
		public int getCount() {
			return tags.size();
		}

		public Object getItem(int position) {
			return tags.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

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
			// The checkbox is neither clickable nor focusable, so taps on a row reach the dialog's
			// item listener; the box only mirrors isCheck.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			// The bitmap may still be unset until its icon loads; each loaded icon triggers a
			// refresh through publishProgress(1).
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
	}

	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			final String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// With no reply, the adapter is never created, so the tag dialog never opens and
			// upload stays blocked by the empty tag_text.
			if (result == null) {
				return null;
			}
			try {
				JSONArray ja = new JSONArray(result);
				DalvonixTags dalvonixTags = null;
				// Each element needs "tag", "value" and "cover" strings; a missing one throws and
				// ends parsing, tags added so far stay in the list, and publishProgress(0) is
				// never reached.
				for (int i = 0; i < ja.length(); i++) {
					dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Creates the adapter on the UI thread once the text entries exist, before any
				// icons load.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							UploadActivity.this, StringUtil.reDoUrl(aTags
									.getCover(), "s48"));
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
			// Code 1 is only published after 0, so tagsAdapter is already set when it is
			// refreshed.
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

}
