/*
 * Lets the user pick a gallery image, check its size and shape, choose up to three tags from a
 * list fetched over HTTP, and upload the image with an email, a description and a source. onCreate
 * opens the picker and starts TagsTask. onActivityResult decodes the chosen image into bm. The
 * tags dialog turns the checked tags into tag_text. The upload click validates the form and hands
 * bm and tag_text to UploadTask. The tags dialog can only open after TagsTask has created
 * tagsAdapter.
 */
package com.dalvonix.nflwallpapers;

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

import com.dalvonix.nflwallpapers.data.DalvonixTags;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;
import com.dalvonix.nflwallpapers.util.HttpUtils;
import com.dalvonix.nflwallpapers.util.Regex;
import com.dalvonix.nflwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code passed to the picker and matched again in onActivityResult.
	 */
	public final static int ACTIVITY_GET_IMAGE = 0;
	ImageView img1;
	InputStream result = null;
	/**
	 * The type accepts any image subtype, not only JPEG.
	 */
	public final static String MIME_TYPE_IMAGE_JPEG = "image/*";
	DalvonixApp app;
	/**
	 * Ids for showDialog, resolved in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	/**
	 * Decoded picked image, or null when none has been accepted; uploads read it from a background
	 * thread.
	 */
	Bitmap bm = null;
	ProgressDialog uploadDialog;
	/**
	 * Filled by TagsTask; the tags dialog flips each entry's check flag in place.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Semicolon-joined values of the checked tags, set only when the tags dialog is confirmed;
	 * empty blocks the upload.
	 */
	String tag_text = "";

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
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(UploadActivity.this, android.R.layout.simple_dropdown_item_1line,
				DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		// The picker opens at once while the tag list loads in parallel.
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
			// Shown when the image cannot be decoded or fails the size or ratio check; the button
			// labelled cancel closes the screen, the one labelled ok reopens the picker.
			dialog = new AlertDialog.Builder(UploadActivity.this).setMessage(R.string.pic_size_error)
					.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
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
			dialog = new AlertDialog.Builder(UploadActivity.this).setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DalvonixTags tag = tags.get(which);
							if (tag.isCheck()) {
								tag.setCheck(false);
								tagsAdapter.notifyDataSetChanged();
							} else {
								// Counts the checked tags to cap them at three; with three
								// checked, a fourth click only shows a message.
								int count = 0;
								for (DalvonixTags aTags : tags) {
									if (aTags.isCheck()) {
										count++;
									}
								}
								if (count >= 3) {
									DalvonixTools.tolMessage(UploadActivity.this,
											getString(R.string.tags_choose_more));
								} else {
									tag.setCheck(true);
									tagsAdapter.notifyDataSetChanged();
								}
							}
						}
					}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						// Flags toggled so far stay set, so they reappear next time, but tag_text
						// keeps its last confirmed value.
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Walks the tags in list order; checked values a and b give "a;b;",
							// and the shown text uses tag names with trailing commas.
							StringBuffer sendText = new StringBuffer();
							StringBuffer showText = new StringBuffer();
							for (int i = 0; i < tags.size(); i++) {
								DalvonixTags aTags = tags.get(i);
								if (aTags.isCheck()) {
									sendText.append(aTags.getValue()).append(";");
									showText.append(aTags.getTag()).append(",");
								}
							}
							tag_text = sendText.toString();
							upload_tags.setText(showText.toString());
						}
					}).create();
			break;
		case UPLOAD_PIC:
			// onCreateDialog builds this dialog, and onPostExecute dismisses it through the field.
			uploadDialog = new ProgressDialog(UploadActivity.this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		}
		return dialog;
	}

	@Override
	// 当选取到一个图片文件，那么我们需要对这个文件进行解析，解析成为bitmap图片
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves bm as it was.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = this.getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					// 获得图片的uri
					Uri originalUri = data.getData();
					// 通过uri，建立输入流
					result = resolver.openInputStream(originalUri);
					// decodeStream returns null for data it cannot decode, which leads to the
					// CHOOSE_PIC dialog.
					bm = BitmapFactory.decodeStream(result);
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();// 原图高度
					float w = bm.getWidth();// 原图宽度
					// Rejects only when both sides are small; 600x500 passes because its height is
					// not below 480.
					if (w < 640 && h < 480) {
						bm.recycle();
						bm = null;
						showDialog(CHOOSE_PIC);
					} else {
						// Width over height must equal one of three ratios exactly; 1024x768
						// matches 4/3 and 1200x1000 matches 240/200.
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						if (scale == 4f / 3f) {
							img1.setImageBitmap(bm);
						} else if (scale == 240f / 200f) {
							img1.setImageBitmap(bm);
						} else if (scale == 1.1241218f) {
							img1.setImageBitmap(bm);
						} else {
							// The rejected bitmap is freed and cleared so it cannot be uploaded.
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_pic:
			// Checks run in this order: email present, tags confirmed, email format through
			// Regex.checkEmail, then image present; a missing image reopens the picker instead of
			// showing a message.
			String emailtext = email.getText().toString();
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
			} else {
				if (StringUtil.isNull(tag_text)) {
					DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				} else {
					if (!Regex.checkEmail(emailtext, 5)) {
						DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
					} else {
						if (bm == null) {
							openAlbum();
						} else {
							String description = upload_desc.getText().toString();
							String source = upload_source_url.getText().toString();
							// Argument order must match the indexes read in doInBackground.
							new UploadTask().execute(new String[] { emailtext, description, source, tag_text });
						}
					}
				}
			}
			break;
		case R.id.upload_tags:
			// Until TagsTask creates the adapter, tapping the tags field does nothing.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

	/**
	 * Reads the shared tags list directly, so rows follow the list and its icons as TagsTask fills
	 * them in.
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
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses the recycled row view when one is given.
			if (view == null) {
				view = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) view.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) view.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) view.findViewById(R.id.tags_check);
			// The checkbox takes no clicks or focus, so taps reach the dialog's item listener,
			// which owns the toggling.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return view;
		}
	}

	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://images.uploads.example/uploadimg2.php";
			String providerEmail = params[0];
			String description = params[1];
			String source = params[2];
			String tags = params[3];
			// Returns the server's reply text, and onPostExecute uses StringUtil.isNull on it to
			// judge success.
			return HttpUtils.uploadImage(url, providerEmail, description, source, tags, bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// Saves the entered email whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null) {
				if (uploadDialog.isShowing()) {
					uploadDialog.dismiss();
				}
			}
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			} else {
				AWLog.i(result);
				// A non-empty reply is shown to the user as it is.
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}
	}

	/**
	 * Returns null on every path. Progress 0 creates the adapter once parsing ends, and progress 1
	 * refreshes it after each icon loads.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://images.uploads.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// On a failed fetch the list stays empty and the adapter stays null, so the tags field
			// never opens.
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
				// Published after every entry is parsed and before any icon loads, so the dialog
				// can list the names first.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(
							aTags.getCover(), "s48"));
					// Tags whose icon fails to load keep no bitmap and trigger no refresh.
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
			// Code 1 always follows code 0 because the icon loop runs after publishProgress(0), so
			// tagsAdapter is set by then.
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
