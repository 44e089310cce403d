/*
 * Lets the user pick an image, checks its size and shape, chooses up to three server-supplied
 * tags, and posts the image with an email, description and source link. onCreate opens the picker
 * and starts TagsTask at once; onActivityResult decodes the pick into the shared field bm, which
 * UploadTask later sends. TagsTask fills the tag list on a background thread and creates the
 * adapter through a progress update, and the tag dialog only opens once that adapter exists.
 * tag_text carries the chosen tag values from the dialog's OK button to the upload checks.
 */
package com.dalvonix.lionelmessiwallpapers;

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

import com.dalvonix.lionelmessiwallpapers.data.DalvonixTags;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;
import com.dalvonix.lionelmessiwallpapers.util.HttpUtils;
import com.dalvonix.lionelmessiwallpapers.util.Regex;
import com.dalvonix.lionelmessiwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code for the picker; onActivityResult only handles results carrying this code.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	/**
	 * A wildcard image type, so the picker offers any image format, not only JPEG.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";

	ImageView img1;
	TextView upload_tags;
	EditText upload_desc;
	EditText upload_source_url;
	AutoCompleteTextView email;

	/**
	 * Filled by TagsTask off the UI thread; list positions are the adapter positions and the
	 * dialog's which index.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	/**
	 * Semicolon-joined values of the checked tags, set only by the tag dialog's OK button; while
	 * empty, the upload button refuses to upload.
	 */
	String tag_text = "";

	ProgressDialog uploadDialog;

	// input stream
	InputStream result = null;
	DalvonixApp app;

	/**
	 * Dialog ids for showDialog and onCreateDialog, kept apart from the picker request code.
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
		// The picker opens at start while tags load in parallel.
		openAlbum();
		new TagsTask().execute("");
	}

	/**
	 * 打开相册
	 */
	private void openAlbum() {
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		getAlbum.addCategory(Intent.CATEGORY_OPENABLE);
		getAlbum.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getAlbum, ACTIVITY_GET_IMAGE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Shown when a pick cannot be decoded or fails the size or ratio test; the button labelled
		// cancel ends the activity and the one labelled OK reopens the picker.
		case CHOOSE_PIC:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.pic_size_error)
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										// Unchecking is always allowed, but with three tags
										// already checked a fourth tap only shows a message and
										// leaves the tag unchecked.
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

								// Cancel keeps the check marks stored in the tags objects, so they
								// show again next time, but tag_text keeps its previous value.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Checked tags with values va and vb and names a and b give
									// "va;vb;" to send and "a,b," to show; trailing separators are
									// kept.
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
			// Stored in a field so onPostExecute can dismiss it; no cancel listener is attached,
			// so cancelling hides the dialog while the upload goes on.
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
		// A cancelled pick changes nothing, so any image accepted earlier stays in bm.
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData();
					// 获得图片的uri
					result = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// Rejects only when both sides are small: 600x800 passes because its height is
					// not below 480.
					if (w < 640 && h < 480) {
						bm.recycle();
						bm = null;
						showDialog(CHOOSE_PIC);
					} else {
						// Ratios are compared with exact float equality: 1600x1200 gives the same
						// float as 800f/600f and 1440x1200 gives 1.2, while any other ratio is
						// recycled and rejected.
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						if (scale == (800f / 600f) || scale == (1440f / 1200f)
								|| scale == 1.1241218f) {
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
		case R.id.upload_pic:
			// Checks run in order: email present, tags chosen, email format; the first failure
			// shows a message and stops.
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

			// Without an accepted image the button reopens the picker instead of uploading.
			if (bm == null) {
				openAlbum();
			} else {
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				// The array order (email, description, source, tags) matches params[0] to
				// params[3] in doInBackground.
				new UploadTask()
						.execute(new String[] { emailtext, description, source,
								tag_text });
			}
			break;
		case R.id.upload_tags:
			// Before TagsTask publishes its first progress there is no adapter, and the tag field
			// does nothing.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

	/**
	 * Holds the accepted image, or null after a rejection; UploadTask reads it on its background
	 * thread.
	 */
	Bitmap bm = null;

	class UploadTask extends AsyncTask<String, String, String> {

		public UploadTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		private String getuploadUrl() {
			StringBuffer url = new StringBuffer();
			url.append("https://pics.wallpaper-host.example/uploadimg2.php");
			return url.toString();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = getuploadUrl();
			// The server's reply string becomes the result; a null or empty reply is reported as a
			// failure in onPostExecute.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText()
					.toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this,
						getString(R.string.uploaderr));
			} else {
				AWLog.i(result);
				// On success the raw server reply is shown as the dialog message.
				new AlertDialog.Builder(UploadActivity.this)
						.setMessage(result).show();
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
			// The checkbox is neither clickable nor focusable, so taps reach the dialog's item
			// listener, which alone changes the check state.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags dalvonixTag = tags.get(position);
			// The icon can be null until its cover loads; a later progress update redraws the row.
			child_icon.setImageBitmap(dalvonixTag.getBitmap());
			child_text.setText(dalvonixTag.getTag());

			tags_check.setChecked(dalvonixTag.isCheck());
			return convertView;
		}
	}

	TagsAdapter tagsAdapter;

	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.wallpaper-host.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no reply no adapter is ever created, so no tag can be picked and uploads stay
			// blocked by the empty tag_text.
			if (result == null) {
				return null;
			}
			JSONArray ja;
			JSONObject jb;

			try {
				ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					// Tags are appended to the shared list from this background thread before any
					// adapter reads it.
					tags.add(dalvonixTags);
				}
				// Progress 0 runs on the UI thread after every tag is parsed and creates the
				// adapter; covers load afterwards.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							UploadActivity.this,
							StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if (bitmap != null) {
						aTags.setBitmap(bitmap);
						publishProgress(1);
					}
				}
			} catch (JSONException e) {
				// A parse error partway leaves earlier tags in the list but skips progress 0, so
				// the adapter is never created.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress 1 is only published after progress 0, and updates run in order, so the
			// adapter exists when it is refreshed.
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
