/*
 * Lets the user pick an image through the system content picker, rejects it unless it is large
 * enough and has one of a few exact aspect ratios, and has them choose up to three tags fetched
 * from a server before uploading the image. onCreate opens the picker and starts TagsTask at the
 * same time. onActivityResult decodes the chosen image into bm, and the tag dialog writes the
 * chosen tag values into tag_text. The tags list is shared by TagsTask, TagsAdapter and the tag
 * dialog. UploadTask sends bm with the email, description, source and tag_text, then shows the
 * server's reply.
 */
package com.dalvonix.eminemwallpapers;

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

import com.dalvonix.eminemwallpapers.data.DalvonixTags;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DalvonixTools;
import com.dalvonix.eminemwallpapers.util.HttpUtils;
import com.dalvonix.eminemwallpapers.util.Regex;
import com.dalvonix.eminemwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	/**
	 * Stream opened on the picked image's Uri in onActivityResult and decoded into bm.
	 */
	InputStream result = null;

	AutoCompleteTextView email;

	EditText upload_desc, upload_source_url;

	TextView upload_tags;

	ImageView img1;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1, SHOW_TAGS = 2, UPLOAD_PIC = 3;

	public static final int ACTIVITY_GET_IMAGE = 0;

	/**
	 * A wildcard type, so the picker offers any image type, not only JPEG.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";

	/**
	 * The accepted picture that UploadTask sends; while it is null, the upload button reopens the
	 * picker instead of uploading.
	 */
	Bitmap bm = null;

	/**
	 * Stays null until TagsTask has parsed the whole tag list; onClick and the tag dialog treat
	 * null as "tags not ready".
	 */
	TagsAdapter tagsAdapter;

	private TagsTask tagsTask;

	ProgressDialog uploadDialog;

	DalvonixApp app;
	/**
	 * Filled by TagsTask on a background thread and read by the adapter and the tag dialog; each
	 * entry holds its own checked state.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	/**
	 * Checked tag values joined with ";", each followed by one, e.g. values a and b give "a;b;".
	 * While it is empty, upload is refused.
	 */
	String tag_text = "";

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

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		openAlbum();
		tagsTask = new TagsTask();
		// The "" argument is ignored by doInBackground.
		tagsTask.execute("");
	}

	/**
	 * 打开相册
	 */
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
			// By the code, the button labelled cancel closes the activity and the button labelled
			// ok reopens the picker.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int which) {
							finish();
						}
					}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					openAlbum();
				}
			}).create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}
			// The selection lives in the DalvonixTags objects, not in the dialog, so checks stay in
			// place between showings.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1,
					new Dialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Unchecking is always allowed; checking a new tag only works while
							// fewer than three are checked, e.g. with three checked a fourth tap
							// only shows a toast.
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
									DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
								} else {
									at.setCheck(true);
									tagsAdapter.notifyDataSetChanged();
								}
							}
						}
					}).setPositiveButton(R.string.alert_cancel, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setNegativeButton(R.string.alert_ok, new Dialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Builds the value string sent to the server and a ","-separated label of tag
					// names; if nothing is checked, tag_text becomes empty again and upload stays
					// blocked.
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
			// Kept in a field so onPostExecute can dismiss it; a cancel only hides the dialog, and
			// nothing here stops the running UploadTask.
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
		// A cancelled pick returns a result other than OK and leaves bm as it was.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {

					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);

					bm = BitmapFactory.decodeStream(result);
					// A stream that does not decode as an image gives null and shows the
					// pick-again dialog.
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					float scale = 0;
					// Rejects only when both sides are small: 600x400 is rejected here, but
					// 600x900 passes this check because its height is at least 480.
					if (w < 640 && h < 480) {
						bm.recycle();
						showDialog(CHOOSE_PIC);
					} else {
						scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						// Exact float equality: 1024x768 gives 1.3333334f, the same as 4.0f/3.0f,
						// so it is shown, while 1366x1024 (about 1.334) or 1920x1080 (1.7777778)
						// is recycled and rejected.
						if (scale == 4.0f / 3.0f || scale == 1.2f || scale == 1.1241218f) {
							img1.setImageBitmap(bm);
						} else {
							bm.recycle();
							showDialog(CHOOSE_PIC);
						}						
					}
				} catch (IOException ex) {
					System.out.println(ex.getMessage());
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in this order: empty email, no tags, then email format; only the first
			// failure is reported.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
			} else if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			}

			else {
				if (bm == null) {
					openAlbum();
				} else {
					String description = upload_desc.getText().toString();

					String source = upload_source_url.getText().toString();
					// The argument order must match params[0..3] in UploadTask.doInBackground.
					new UploadTask().execute(emailtext, description, source, tag_text);
				}

			}
			break;
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_tags:
			// With no adapter, a click refetches only once the earlier fetch has finished; while
			// it is still running, the click does nothing.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			} else if (tagsTask.getStatus() == AsyncTask.Status.FINISHED) {
				// A failed parse can leave some entries behind, so the list is cleared first to
				// avoid duplicates.
				tags.clear();
				tagsTask = new TagsTask();
				tagsTask.execute("");
			}
			break;
		default:
			break;
		}

	}

	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the upload starts in the background.
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.upload.example/uploadimg2.php";

			// Reads bm from the background thread; the URL is fixed here.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
		}

		protected void onPostExecute(String result) {
			// The email is passed to updateSetting before the reply is checked, so a failed upload
			// also records it.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A null or empty reply means failure; any other reply is shown as raw text in a
			// dialog.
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
			String url = "http://pics.upload.example/tags";

			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// On a null response, progress is never published, so tagsAdapter stays null and a
			// later tap on the tags field refetches.
			if (result == null) {
				return null;
			}
			try {
				// Expects a JSON array of objects with tag, value and cover; a missing key throws,
				// which ends parsing with the earlier entries still in tags and no adapter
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
				// The adapter is created only after every entry has parsed; icons then load one by
				// one, each loaded icon refreshing the list.
				publishProgress(0);

				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this,
							StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if (null != bitmap) {
						aTags.setBitmap(bitmap);
						publishProgress(1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the UI thread; a 1 is always published after the 0, so the adapter exists by
		 * then.
		 */
		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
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

	/**
	 * Row views for the tag dialog, built directly from the shared tags list.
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
			// The checkbox takes no touch or focus, so taps reach the dialog's item listener,
			// which owns the checked state.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = (DalvonixTags) getItem(position);
			// The bitmap stays null until TagsTask loads that tag's icon.
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());

			return convertView;
		}
	}
}
