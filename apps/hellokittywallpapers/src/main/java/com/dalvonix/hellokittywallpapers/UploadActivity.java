/*
 * Lets the user pick an image with the system content picker, checks the decoded bitmap's size and
 * width-to-height ratio, and collects an email, description, source URL and up to three tags
 * before posting them with the bitmap in the background. At creation the picker opens and TagsTask
 * downloads the tag list as JSON; it creates the adapter once parsing finishes and refreshes it as
 * each thumbnail arrives. The tags list, tag_text and bm are shared between the dialogs, click
 * handlers and both tasks. An upload starts only after a tag choice has been confirmed and an
 * accepted image is held in bm.
 */
package com.dalvonix.hellokittywallpapers;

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

import com.dalvonix.hellokittywallpapers.data.DalvonixTags;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;
import com.dalvonix.hellokittywallpapers.util.HttpUtils;
import com.dalvonix.hellokittywallpapers.util.Regex;
import com.dalvonix.hellokittywallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {

	ImageView img1;
	InputStream result = null;
	AutoCompleteTextView email;
	public static final int ACTIVITY_GET_IMAGE = 0;
	/**
	 * The value matches any image type, so the picker offers every image format, not only JPEG.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";

	/**
	 * Filled by TagsTask on its background thread and read by the adapter and the tag dialog; each
	 * entry's check flag is the selection state.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;

	/**
	 * Semicolon-joined values of the checked tags, set only when the tag dialog is confirmed;
	 * while empty, upload is refused.
	 */
	String tag_text = "";

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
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

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		// Opening the picker and starting the tag download together lets tags load while the user
		// chooses an image.
		openAlbum();
		new TagsTask().execute("");
	}

	private void openAlbum() {
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		// The request code routes the picked image to the matching branch of onActivityResult.
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CHOOSE_PIC:
			AlertDialog.Builder adialog = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 点击“返回”后关闭当前页面
							UploadActivity.this.finish();
						}
					}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				// 点击“确认”后的操作
				public void onClick(DialogInterface dialog, int which) {
					openAlbum();
				}
			});
			dialog = adialog.create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}

			AlertDialog.Builder b = new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
						// 单选列表框点击后的操作
						public void onClick(DialogInterface dialog, int which) {
							DalvonixTags at = tags.get(which);
							if (at.isCheck()) {
								at.setCheck(false);
								tagsAdapter.notifyDataSetChanged();
							} else {
								// Unchecking is always allowed, but checking is capped: with three
								// tags already checked, a fourth tap shows a message and leaves
								// that tag unchecked.
								int count = 0;
								for (DalvonixTags aTags : tags) {
									if (aTags.isCheck()) {
										++count;
									}
								}
								if (count >= 3) {
									DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
								} else {

									at.setCheck(true);
									tagsAdapter.notifyDataSetChanged();
								}
							}
						}
					}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						// 点击“确认”后的操作
						public void onClick(DialogInterface dialog, int which) {
							// Example: tags A (value a) and B (value b) checked give tag_text
							// "a;b;" and display text "A,B,", with trailing separators; confirming
							// with none checked empties tag_text, which blocks upload.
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
					});
			dialog = b.create();
			break;
		case UPLOAD_PIC:
			// The dialog is kept in uploadDialog so onPostExecute can dismiss it.
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		}
		return dialog;
	}

	Bitmap bm = null;
	ProgressDialog uploadDialog;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker fails this test and leaves any previously accepted bm in place.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					// A stream that does not decode as an image gives null and shows the retry
					// dialog.
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();// 图像的原始宽度和高度
					// Rejected only when both sides are small; for example, 600x500 passes because
					// its height is not under 480.
					if (w < 640 && h < 480) {
						bm.recycle();
						bm = null;
						showDialog(CHOOSE_PIC);
						return;
					} else {
						// The ratio must equal one of three float constants exactly; for example,
						// 1920x1080 gives about 1.7777778, matching none, so the image is
						// rejected.
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						if (scale != 1.3333334f && scale != 1.2f && scale != 1.1241218f) {
							// Recycling frees the rejected bitmap's memory, and nulling bm makes
							// the upload button reopen the picker instead of sending it.
							bm.recycle();
							bm = null;
							showDialog(CHOOSE_PIC);
							return;
						} else {
							img1.setImageBitmap(bm);
						}
					}

				} catch (IOException e) {
					System.out.println(e.getMessage());
				}
			}
		}
	}

	DalvonixApp app;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_pic:
			// Checks run in order: email present, tags chosen, email format, then image; a missing
			// image reopens the picker rather than showing a message.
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
			// The argument order must match how doInBackground indexes params: email, description,
			// source, tags.
			new UploadTask().execute(emailtext, description, source, tag_text);
			break;
		case R.id.upload_tags:
			// The tag dialog cannot open until TagsTask has created the adapter.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

	/**
	 * Shows the progress dialog on the UI thread, sends the upload off it using the shared bm,
	 * then reports the server's reply.
	 */
	class UploadTask extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		protected String doInBackground(String... params) {
			String url = "https://pics.wallpapers.example/uploadimg2.php";
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
		}

		protected void onPostExecute(String result) {
			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty or null reply counts as failure; any other reply text is shown as-is in a
			// dialog.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			} else {
				AWLog.i(result);

				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}

		}
	}

	/**
	 * Always returns null; progress 0 after parsing creates the adapter on the UI thread, and
	 * progress 1 after each loaded thumbnail redraws the list.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		protected Integer doInBackground(String... str) {

			String url = "http://pics.wallpapers.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no response, tags stays empty and no adapter is made, so the tag dialog never
			// opens.
			if (result == null) {
				return null;
			}

			try {
				// Each element needs "tag", "value" and "cover" strings; a missing key throws,
				// keeping earlier entries but skipping publishProgress(0), so no adapter is
				// created.
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}

				publishProgress(0);

				for (DalvonixTags aTags : tags) {
					// Thumbnails load one at a time, and a tag whose image fails keeps no bitmap.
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

		protected void onProgressUpdate(Integer... progress) {

			switch (progress[0]) {
			case 0:// show ..
				tagsAdapter = new TagsAdapter();
				break;
			case 1: // new pic,show
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Serves the shared tags list directly, using each row's position as its id.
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
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// Making the checkbox neither clickable nor focusable lets row taps reach the dialog's
			// item listener, which owns the check flag.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags tag = tags.get(position);
			// The bitmap is null until TagsTask has loaded that tag's thumbnail.
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());

			return convertView;
		}

	}
}
