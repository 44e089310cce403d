/*
 * Lets the user pick an image, choose up to three tags and enter an email, description and source
 * link, then uploads all of it to a web endpoint. onCreate opens the image picker right away and
 * starts TagsTask, which fills the shared tags list in the background and creates the adapter
 * behind the tag dialog. onActivityResult keeps the picked bitmap in bm only if it passes size and
 * aspect checks. The upload button checks the form, then passes the fields to UploadTask, which
 * sends them with bm and shows the server's reply.
 */
package com.dalvonix.christmastreepics;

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

import com.dalvonix.christmastreepics.data.DalvonixTags;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DalvonixTools;
import com.dalvonix.christmastreepics.util.HttpUtils;
import com.dalvonix.christmastreepics.util.Regex;
import com.dalvonix.christmastreepics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	public static final int ACTIVITY_GET_IMAGE = 0;
	/**
	 * Holds the stream opened for the most recently picked image.
	 */
	InputStream result = null;
	AutoCompleteTextView email;
	TextView upload_tags;
	/**
	 * Filled by TagsTask on a background thread and read by TagsAdapter and both tag dialog
	 * listeners; each entry's check flag records the user's selection.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Selected tag values, each followed by ';'; stays empty until the tag dialog's OK button is
	 * pressed, and the upload button refuses to send while it is empty.
	 */
	String tag_text = "";
	TagsAdapter tagsAdapter;
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	/**
	 * The accepted picture; null until a pick passes the checks, and reset to null after a
	 * rejected one so the upload button reopens the picker.
	 */
	Bitmap bm = null;
	EditText upload_desc,upload_source_url;
	ImageView img1;
	ProgressDialog uploadDialog;
	DalvonixApp app;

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
		// The picker opens at once and the tag download starts alongside it, so the tag list may
		// arrive before or after the picture.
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
		// Rejection dialog: the button labelled cancel closes the activity, while the one labelled
		// ok reopens the picker.
		case CHOOSE_PIC:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.pic_size_error)
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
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
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A tap toggles the entry's flag instead of relying on the
									// single-choice selection, so several tags can be checked at
									// once.
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										int count = 0;
										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck())
												count++;
										}
										// Three already checked blocks a fourth; unchecking stays
										// allowed, so at most three tags are ever selected.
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
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Builds two strings from the checked tags: values joined with
									// ';' for the upload and tag names joined with ',' for
									// display, e.g. two checked tags give "v1;v2;" and "a,b,".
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
			// Kept in a field so UploadTask.onPostExecute can dismiss it after the reply arrives.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the current picture in place.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					// Whatever happens after decoding, bm ends as either a bitmap that passed both
					// checks or null.
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// only pictures that are large enough and have one of the accepted aspect ratios
					if (w < 640 && h < 480) {
						bm.recycle();
						bm = null;
						showDialog(CHOOSE_PIC);
					} else {

						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						// Exact float equality with three fixed ratios; for example 1200x1000
						// gives 1.2f and is shown, while 1000x1000 gives 1.0 and is rejected.
						if (scale == 1.3333334F || scale == 1.2f
								|| scale == 1.1241218F) {
							img1.setImageBitmap(bm);
						} else {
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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_tags:
			// The tag dialog cannot open until TagsTask has created the adapter, so taps before
			// then do nothing.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		case R.id.upload_pic: {
			// Checks run in order: email present, tags chosen, email format, then picture; the
			// first failure shows a message (or reopens the picker) and stops the upload.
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
			// Argument order must match params[0..3] in UploadTask.doInBackground: email,
			// description, source, tags.
			new UploadTask().execute(emailtext, description, source, tag_text);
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
				convertView = View.inflate(UploadActivity.this,
						R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// The checkbox takes no clicks or focus, so taps reach the dialog row, whose listener
			// updates the tag and refreshes the list.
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
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.example/uploadimg2.php";
			// Reads bm from the activity at send time, so the bitmap picked before the tap is the
			// one uploaded.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is saved through updateSetting whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText()
					.toString());
			if (uploadDialog != null && uploadDialog.isShowing())
				uploadDialog.dismiss();
			// An empty reply is treated as a failure; any other text is shown to the user as-is in
			// a dialog.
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
	 * get the tags data ,eg tag,value,cover
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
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
				// Progress 0 is sent only after every entry has been parsed, so the adapter is
				// created on the UI thread with a complete list; a fetch or parse failure leaves
				// tagsAdapter null.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							UploadActivity.this,
							StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if (bitmap != null) {
						aTags.setBitmap(bitmap);
						// Each icon that loads triggers a refresh so it appears in an open dialog;
						// icons that fail to load stay unset.
						publishProgress(1);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
			case 0:
				// Creating the adapter here, on the UI thread, is what enables the tag dialog.
				tagsAdapter = new TagsAdapter();
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}

	}
}
