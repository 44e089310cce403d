/*
 * Lets the user pick a picture, check it, tag it and upload it with an email address, a
 * description and a source link. onCreate opens the image picker at once and starts TagsTask,
 * which fills the shared tags list in the background and creates tagsAdapter on the UI thread once
 * parsing ends. onActivityResult decodes the chosen picture into bm and shows it only if it passes
 * the size and ratio check; otherwise the CHOOSE_PIC dialog offers another pick. The tags dialog
 * writes the checked values into tag_text, and the upload button checks the fields before
 * UploadTask posts them with bm.
 */
package com.dalvonix.happynewyearwallpaper;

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

import com.dalvonix.happynewyearwallpaper.data.DalvonixTags;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;
import com.dalvonix.happynewyearwallpaper.util.HttpUtils;
import com.dalvonix.happynewyearwallpaper.util.Regex;
import com.dalvonix.happynewyearwallpaper.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	/**
	 * Request code that onActivityResult matches to know the result came from openAlbum.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	DalvonixApp app;
	AutoCompleteTextView email;
	ProgressDialog uploadDialog;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	TagsAdapter tagsAdapter;
	ImageView img1;
	/**
	 * Holds the stream of the last picked picture, opened in onActivityResult.
	 */
	InputStream result = null;
	/**
	 * Shared by TagsTask (which appends), TagsAdapter (which draws) and the tags dialog (which
	 * toggles check state), so positions in the dialog are indices into this list.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Checked tag values, each followed by ";", built when the tags dialog is confirmed; empty
	 * until then, which blocks uploading.
	 */
	String tag_text = "";
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	/**
	 * The decoded picture that UploadTask sends; null means nothing has been decoded yet.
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
		// The picker opens before the tags load, so both requests run at the same time.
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
			// Positive button ("cancel") closes the whole activity; negative button ("ok") reopens
			// the picker.
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.pic_size_error).setPositiveButton(
					R.string.alert_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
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
					.setTitle(R.string.tags_title).setSingleChoiceItems(
							tagsAdapter, -1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Toggling writes straight into the tags list, so a choice
									// stays in place even if the dialog is then cancelled; only
									// the ok button copies choices into tag_text.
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
										// at most three tags may be selected
										if (count >= 3) {
											DalvonixTools.tolMessage(
													UploadActivity.this,
													getString(R.string.tags_choose_more));
										} else {
											at.setCheck(true);
											tagsAdapter.notifyDataSetChanged();
										}
									}
								}
							}).setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Builds two strings from the same checked tags: the values
									// for the server and the display names for the screen, each
									// item followed by its separator, e.g. values a and b give
									// "a;b;".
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
			// Kept in a field so UploadTask.onPostExecute can dismiss it; showDialog builds it
			// once and reuses it later.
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
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					// A stream that is not a decodable image gives null, which goes to the retry
					// dialog.
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// reject small pictures and unsupported aspect ratios
					if (w >= 640 || h >= 480) {
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						// Float equality only matches ratios that round to the same float, e.g.
						// 1024x768 gives exactly 4f/3f and 1200x1000 gives exactly 6f/5f, while
						// 1000x751 fails.
						if (scale == (4f / 3f) || scale == (6f / 5f)
								|| scale == 1.1241218f) {
							img1.setImageBitmap(bm);
						} else {
							bm.recycle();
							showDialog(CHOOSE_PIC);
						}
					} else {
						bm.recycle();
						showDialog(CHOOSE_PIC);
					}
				} catch (IOException e) {
					// A failed open only prints the message; bm keeps its earlier value.
					System.out.println(e.getMessage());
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_tags:
			// tagsAdapter stays null until TagsTask has parsed the list, so taps before then do
			// nothing.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		case R.id.upload_pic:
			// Checks run in order: email present, tags chosen, email format, picture decoded; the
			// first failure shows its message and stops.
			String emailtext = email.getText().toString();
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else {
				if (StringUtil.isNull(tag_text)) {
					DalvonixTools.tolMessage(this, R.string.tags_error);
				} else {
					if (Regex.checkEmail(emailtext, 5)) {
						if (bm == null) {
							// No picture yet, so the picker opens instead of uploading.
							openAlbum();
						} else {
							String description = upload_desc.getText()
									.toString();
							String source = upload_source_url.getText()
									.toString();
							// Parameter order must match doInBackground: email, description,
							// source, tags.
							new UploadTask().execute(emailtext, description,
									source, tag_text);
						}
					} else {
						DalvonixTools.tolMessage(this, R.string.email_error);
					}
				}

			}
			break;

		default:
			break;
		}
	}

	class TagsAdapter extends BaseAdapter {
		public int getCount() {
			return tags.size();
		}

		public Object getItem(int position) {
			return tags.get(position);
		}

		/**
		 * Position doubles as the id, matching the index used by the dialog listener.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(
						UploadActivity.this,
						R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// Making the checkbox neither clickable nor focusable sends taps to the row, so the
			// dialog's item listener does the toggling and the box only mirrors isCheck.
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
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.picture-host.example/uploadimg2.php";
			// Runs off the UI thread and reads bm directly from the activity.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], bm);
		}

		protected void onPostExecute(String result) {
			// The email is saved whatever the upload result was.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText()
					.toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A null or empty reply counts as failure; any other text is shown to the user as the
			// server's answer.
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

	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String url = "https://pics.picture-host.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// No reply leaves tagsAdapter null, so the tags field stays inert.
			if (result == null) {
				return null;
			}
			try {
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					dalvonixTags.setTag(jsonObject.getString("tag"));
					dalvonixTags.setValue(jsonObject.getString("value"));
					dalvonixTags.setCover(jsonObject.getString("cover"));
					// Appended from the background thread; the adapter only exists after
					// publishProgress(0), so nothing draws the list while it grows.
					tags.add(dalvonixTags);
				}
				// Creates the adapter on the UI thread only after every entry is parsed; a
				// JSONException before this point leaves it null.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					// Covers are fetched one by one with the "s48" variant of the URL; each
					// success refreshes the list so icons show up as they arrive.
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
			// Code 0 creates the adapter and 1 redraws it; 1 is only published after 0, so
			// tagsAdapter is set by then.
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
