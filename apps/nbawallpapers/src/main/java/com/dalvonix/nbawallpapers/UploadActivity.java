/*
 * Lets the user pick an image, checks its size and aspect ratio, lets them pick up to three tags
 * fetched from a server, and uploads the image with an email, description and source text. On
 * start it opens the system picker and starts TagsTask at the same time. onActivityResult decodes
 * the chosen image into the shared bitmap field, which the upload button checks and UploadTask
 * sends. Tags sit in the shared tags list, filled in the background and shown through TagsAdapter
 * in a dialog. That dialog's OK button turns the checked tags into tag_text, which must be
 * non-empty before an upload starts.
 */
package com.dalvonix.nbawallpapers;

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

import com.dalvonix.nbawallpapers.data.DalvonixTags;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DalvonixTools;
import com.dalvonix.nbawallpapers.util.HttpUtils;
import com.dalvonix.nbawallpapers.util.Regex;
import com.dalvonix.nbawallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	DalvonixApp app;
	ImageView img1;
	public static final int ACTIVITY_GET_IMAGE = 0;
	AutoCompleteTextView email;
	ProgressDialog uploadDialog;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	/**
	 * Holds the stream opened on the picked image's URI; each new pick replaces it.
	 */
	InputStream result = null;
	/**
	 * Filled by TagsTask in server order; the tag dialog's item index is used directly as a
	 * position in this list.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Each checked tag's value followed by a semicolon, for example "a;b;" for two tags; stays
	 * empty until the tag dialog's OK button is pressed, and an empty value blocks uploading.
	 */
	String tag_text = "";
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	/**
	 * Matches any image type in the picker.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	/**
	 * The accepted picture, or null when no valid one has been picked, in which case the upload
	 * button reopens the picker instead.
	 */
	Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app = (DalvonixApp) getApplication();
		DalvonixTools.loadSetting(UploadActivity.this);
		img1 = (ImageView) findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		email = (AutoCompleteTextView) findViewById(R.id.email);
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		upload_source_url = (EditText) findViewById(R.id.upload_source_url);
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(UploadActivity.this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		// The picker opens at once, while TagsTask loads the tags in the background.
		openAlbum();
		new TagsTask().execute("");
	}

	private void openAlbum() {
		// 使用ACTION_GET_CONTENT实现的Intent，调用andorid系统图库
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		// 设置文件类型为图片
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
		// 请求码：requestCode = ACTIVITY_GET_IMAGE
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id is built here once and then reused by the activity's managed dialogs, so the tag
		// dialog keeps its adapter and checked marks between openings.
		Dialog dialog = null;
		switch (id) {
		case CHOOSE_PIC:
			// The positive button carries the cancel label and finishes the activity; the negative
			// one, labelled ok, reopens the picker.
			dialog = new AlertDialog.Builder(UploadActivity.this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UploadActivity.this.finish();
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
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
			dialog = new AlertDialog.Builder(UploadActivity.this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DalvonixTags dalvonixTags = tags.get(which);
					if (dalvonixTags.isCheck()) {
						dalvonixTags.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					} else {
						// Counts the tags already checked, so that with three checked a fourth tap
						// only shows a message.
						int check_count = 0;
						for (DalvonixTags aTags : tags) {
							if (aTags.isCheck()) {
								check_count++;
							}
						}
						if (check_count >= 3) {
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						} else {
							dalvonixTags.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// With tags A (value a) and B (value b) checked, sendText becomes "a;b;" and
					// showText becomes "A,B,".
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for (int i = 0; i < tags.size(); i ++ ) {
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
			// Cancelable, so back closes the dialog, but nothing here stops the running upload.
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as leaving the picker without choosing, keeps the current bitmap.
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			// 此处的用于判断接收的Activity是不是你想要的那个
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					// 获得图片的bitmap对象
					bitmap = BitmapFactory.decodeStream(result);
					// decodeStream gives null when the data cannot be decoded as an image.
					if (bitmap == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bitmap.getHeight();
					float w = bitmap.getWidth();
					// Rejected only when both sides are small: 600x500 passes because its height
					// is not below 480.
					if (w < 640 && h < 480) {
						bitmap.recycle();
						bitmap = null;
						showDialog(CHOOSE_PIC);
					} else {
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						// 仅接受固定宽高比的图片
						if (scale == (float) 4 / 3 || scale == (float) 6 / 5 || scale == (float) 480 / 427) {
							img1.setImageBitmap(bitmap);
						} else {
							bitmap.recycle();
							bitmap = null;
							showDialog(CHOOSE_PIC);
						}
					}
				} catch (IOException e) {
					// If the stream cannot be opened, the message is only printed and bitmap keeps
					// its earlier value.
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
			// Checks run in order: email not empty, tags chosen, email format, then a picture
			// present. The first failure shows a message or reopens the picker and stops.
			String emailtext = email.getText().toString();
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				break;
			}
			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				break;
			}
			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				break;
			}
			if (bitmap == null) {
				openAlbum();
				break;
			}
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			// Parameters are positional; UploadTask reads them as email, description, source,
			// tags.
			new UploadTask().execute(emailtext, description, source, tag_text);
			break;
		case R.id.upload_tags:
			// Before TagsTask publishes its first progress there is no adapter, so the tap does
			// nothing.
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
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox only shows state; making it neither clickable nor focusable lets taps
			// reach the dialog's item listener, which toggles the tag.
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
			// The first call creates uploadDialog through onCreateDialog; onPostExecute later
			// dismisses it.
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.sample-host.example/uploadimg2.php";
			// bitmap is read from the activity field when the background work runs.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bitmap);
		}

		@Override
		protected void onPostExecute(String result) {
			// The typed email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A null or empty reply counts as failure; any other text is shown as-is in a dialog.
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
			String url = "http://pics.sample-host.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no reply the adapter is never created, so no tags can be chosen and uploading
			// stays blocked.
			if (result == null) {
				return null;
			}
			try {
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jsonTag = jsonArray.getJSONObject(i);
					dalvonixTags.setTag(jsonTag.getString("tag"));
					dalvonixTags.setValue(jsonTag.getString("value"));
					dalvonixTags.setCover(jsonTag.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Progress 0 creates the adapter on the UI thread once every tag is parsed and
				// before any icons load.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					// Icons load one at a time. Each one that loads publishes 1 so an open list
					// redraws, and a tag whose icon fails keeps no bitmap.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if (bitmap != null) {
						aTags.setBitmap(bitmap);
						publishProgress(1);
					}
				}
			} catch (JSONException e) {
				// A malformed entry stops parsing and tags already added stay in the list. If this
				// happens before progress 0, no adapter is created.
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
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
