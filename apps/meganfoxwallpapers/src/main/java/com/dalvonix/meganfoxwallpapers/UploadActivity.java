/*
 * Lets the user pick an image through the system content picker, accepts it only if it is large
 * enough and has one of three exact width-to-height ratios, and then uploads it with an email,
 * description, source URL and up to three tags. onCreate opens the picker and starts TagsTask,
 * which fills the shared tags list in the background and creates tagsAdapter once parsing is done.
 * The tags dialog writes the chosen tag values into tag_text. onActivityResult stores the decoded
 * bitmap in bm, and UploadTask sends that bitmap only after onClick has checked the email,
 * tag_text and bm.
 */
package com.dalvonix.meganfoxwallpapers;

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

import com.dalvonix.meganfoxwallpapers.data.DalvonixTags;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;
import com.dalvonix.meganfoxwallpapers.util.HttpUtils;
import com.dalvonix.meganfoxwallpapers.util.Regex;
import com.dalvonix.meganfoxwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传界面：上传图片
 */
public class UploadActivity extends Activity implements View.OnClickListener {
	DalvonixApp app;
	public final static int ACTIVITY_GET_IMAGE = 0;
	public final static String MIME_TYPE_IMAGE_JPEG = "image/*";
	ImageView img1;
	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	/**
	 * Stream opened on the picked image's URI; it is reassigned on each pick.
	 */
	InputStream result = null;
	/**
	 * Filled by TagsTask on its worker thread and read by TagsAdapter and both tag dialog
	 * listeners; the list index is also the dialog's item position.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Each selected tag value followed by ";", e.g. "a;b;" for two tags; the upload is refused
	 * while this is empty.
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
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this/* Context */, android.R.layout.simple_dropdown_item_1line,
				DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		// The picker opens as soon as the screen is created, so the user starts by choosing an
		// image.
		openAlbum();
		new TagsTask().execute("");
	}

	private void openAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// 然后，在onActivityResult方法中获得图片
		startActivityForResult(intent, ACTIVITY_GET_IMAGE);
	}

	/**
	 * 对话框 ID
	 */
	private final int CHOOSE_PIC = 1;
	/**
	 * IDs passed to showDialog; the Activity builds each dialog once in onCreateDialog and then
	 * reuses it.
	 */
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CHOOSE_PIC:
			// Shown when the picked image cannot be decoded or is rejected; one button closes the
			// screen and the other opens the picker again.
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
									// Tapping a row toggles its check; a new check is refused once
									// three tags are already checked, e.g. with three checked a
									// fourth tap only shows a toast.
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
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									// Builds the value list for upload and a comma-joined tag list
									// for display from the same checked entries, in list order.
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
			// Kept in a field so UploadTask.onPostExecute can dismiss it; it is cancelable, so it
			// may already be closed by then.
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Set when a picked image is decoded and read by UploadTask on its worker thread; null means
	 * no usable image, and onClick then reopens the picker.
	 */
	Bitmap bm = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					// 获得图片的uri
					Uri originalUri = data.getData();

					// data.getData() is the content URI returned by the ACTION_GET_CONTENT picker.
					result = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					// 显得到bitmap图片
					float h = bm.getHeight();
					float w = bm.getWidth();
					// The gate passes if either side is large enough, e.g. 800x300 passes here and
					// is then rejected by the ratio test.
					if (w >= 640 || h >= 480) {
						// The ratio must equal one of three float constants exactly: 1024x768
						// gives 4/3 and 1200x1000 gives 6/5, so both are shown, while 1280x1024
						// gives 1.25 and is rejected.
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						if (scale == 4.0f / 3.0f || scale == 6.0f / 5.0f
								|| scale == 1.1241218f) {
							img1.setImageBitmap(bm);
						} else {
							// A rejected bitmap is recycled but bm still refers to it, so it is no
							// longer null.
							bm.recycle();
							showDialog(CHOOSE_PIC);
						}
					} else {
						bm.recycle();
						showDialog(CHOOSE_PIC);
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
			// Checks run in this order: email present, tags chosen, email format, image present;
			// the first failure stops the upload.
			String emailtext = email.getText().toString();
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
				openAlbum();
				return;
			}

			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();

			// Parameter order matters: UploadTask reads these as params[0] to params[3].
			new UploadTask().execute(emailtext, description, source, tag_text);
			break;
		case R.id.upload_tags:
			// Until TagsTask has parsed the list, tapping the tags field does nothing.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		default:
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
			// Reuses the recycled row view when there is one and refreshes all three child views
			// from the tag at this position.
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
			// The checkbox only displays state, so the row receives the tap and the check comes
			// from DalvonixTags.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			// The icon may still be null until TagsTask loads it and calls notifyDataSetChanged.
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
	}

	/**
	 * Loads the tag list as JSON, then fetches each tag's cover icon; the result value is always
	 * null and is not used.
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
					// Entries are added straight into the shared list; if a JSONException stops
					// the loop, the entries added so far stay, but the adapter is never created.
					tags.add(dalvonixTags);
				}
				// Signals that the list is complete, so the adapter is created on the UI thread
				// before any icon updates arrive.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							UploadActivity.this,
							StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if (bitmap != null) {
						aTags.setBitmap(bitmap);
						// Tags whose icon fails to load keep a null bitmap and trigger no redraw.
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
			// 0 creates the adapter and 1 refreshes it; 1 is only sent after 0, so tagsAdapter is
			// set by then.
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

	ProgressDialog uploadDialog;

	class UploadTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Shows the shared progress dialog, which onCreateDialog creates on first use.
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {

			String url = "https://pics.example/uploadimg2.php";
			// Sends the bitmap held in bm at the time this runs, along with email, description,
			// source and tag values.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The typed email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText()
					.toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty or null reply is shown as an upload error; any other reply is shown as-is
			// in a message dialog.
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
}
