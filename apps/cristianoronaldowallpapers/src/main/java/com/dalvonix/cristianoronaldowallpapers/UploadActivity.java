/*
 * Lets the user pick a picture, checks its size and shape, choose up to three tags from a list
 * loaded over the network, and send the picture with an email, description and source link.
 * onCreate opens the picker and starts TagsTask. onActivityResult decodes the choice into bm, the
 * tags dialog turns checked tags into tag_text, and the upload button checks the form before
 * UploadTask sends bm and the text fields. The tags list is filled on a background thread, and
 * tagsAdapter only exists once that list is complete.
 */
package com.dalvonix.cristianoronaldowallpapers;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.cristianoronaldowallpapers.data.DalvonixTags;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DalvonixTools;
import com.dalvonix.cristianoronaldowallpapers.util.HttpUtils;
import com.dalvonix.cristianoronaldowallpapers.util.Regex;
import com.dalvonix.cristianoronaldowallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements OnClickListener{
	public static final int ACTIVITY_GET_IMAGE = 0;// 照片的回调
    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";// 图片的MINE类型
	DalvonixApp app;
	AutoCompleteTextView email;
	ImageView img1;
	TagsAdapter tagsAdapter;
	ProgressDialog uploadDialog;
    EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	/**
	 * Holds the stream opened on the last chosen picture.
	 */
	InputStream result = null;
	/**
	 * Filled by TagsTask off the main thread and read by the adapter and the dialogs. Each element
	 * also carries its own checked state.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Checked tag values, each followed by ";". It stays empty until the tags dialog is confirmed,
	 * and upload is refused while it is empty.
	 */
	String tag_text = "";
	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	/**
	 * Holds the accepted picture, which UploadTask sends. It is null when nothing has been
	 * accepted, and the upload button then reopens the picker.
	 */
	Bitmap bm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app = (DalvonixApp) this.getApplication();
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
				android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		// The picker opens at once, so a picture is asked for before the tags arrive.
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
	// showDialog calls this only the first time an id is used. The tags dialog is therefore built
	// once with the current adapter, and later check changes reach it through
	// notifyDataSetChanged.
	switch (id) {
	case CHOOSE_PIC:
		// The button labelled cancel closes the activity, and the one labelled ok reopens the
		// picker.
		Dialog dialog = new AlertDialog.Builder(UploadActivity.this).setMessage(R.string.pic_size_error).setPositiveButton(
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
		
		return dialog;
	case SHOW_TAGS:
		// A turned screen restores this dialog before the tags arrive.
		if (tagsAdapter == null) {
			return null;
		}
		// With -1 nothing is preselected. The check state lives in DalvonixTags rather than in the
		// list selection, so several tags can be checked.
		return new AlertDialog.Builder(UploadActivity.this).setTitle(R.string.tags_title).setSingleChoiceItems(
				tagsAdapter, -1, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// which is the row position, so it indexes tags directly.
						DalvonixTags at = tags.get(which);
						if (at.isCheck()) {
							at.setCheck(false);
							tagsAdapter.notifyDataSetChanged();
						} else {
							// at most three tags may be checked
							int count = 0;
							for (DalvonixTags ats : tags) {
								if (ats.isCheck()) {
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
				}).setPositiveButton(R.string.alert_cancel,
				new DialogInterface.OnClickListener() {

					// Closing with cancel keeps the checks on the tag objects but leaves tag_text
					// unchanged, so a later ok still counts them.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton(R.string.alert_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Checked values "a" and "b" with names "A" and "B" give tag_text "a;b;"
						// and a label "A,B,", trailing separators included.
						StringBuffer sendText = new StringBuffer();
						StringBuffer showText = new StringBuffer();
						for (int i = 0; i < tags.size(); i++) {
							DalvonixTags ats = tags.get(i);
							if (ats.isCheck()) {
								sendText.append(ats.getValue());
								sendText.append(";");
								showText.append(ats.getTag());
								showText.append(",");
							}
						}
						tag_text = sendText.toString();
						upload_tags.setText(showText.toString());
					}
				}).create();
	case UPLOAD_PIC:
		// Cancelable means back closes this dialog, but the upload task keeps running.
		uploadDialog = new ProgressDialog(this);
		uploadDialog.setMessage(getString(R.string.uploading));
		uploadDialog.setIndeterminate(true);
		uploadDialog.setCancelable(true);
		return uploadDialog;
	default:
		return null;
	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					// decodeStream gives null for data it cannot decode, which counts as a bad
					// picture.
					if (bm == null) {
						showDialog(CHOOSE_PIC);
						return;
					}
					float h = bm.getHeight();
					float w = bm.getWidth();
					// A picture is rejected here only when both sides are small. For example,
					// 600x800 passes this check because its height is not under 480, then fails
					// the ratio check with 0.75.
					if (w < 640.0F && h < 480.0F) {
						bm.recycle();
						bm = null;
						showDialog(CHOOSE_PIC);
					} else {
						// only 4:3, 6:5 and 480:427 pictures are accepted
						float scale = w / h;
						AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
						// The ratio is compared exactly. For example, 1024x768 gives 1.3333334F
						// and is accepted, while 1000x700 gives about 1.4285715 and is rejected.
						if (scale != 1.3333334F && scale != 1.2F && scale != 1.1241218F) {
							bm.recycle();
							bm = null;
							showDialog(CHOOSE_PIC);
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

	public void onClick(View v) {
	switch (v.getId()) {
	case R.id.dirctory:
		openAlbum();
		break;
	case R.id.upload_pic:
		String emailtext = email.getText().toString();
		// Checks run in order: email present, tags chosen, email format, then picture. Only the
		// first failure is reported.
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
		new UploadTask().execute(emailtext, description, source, tag_text);
		break;
	case R.id.upload_tags:
		// The tags dialog opens only after TagsTask has created the adapter, so taps before then
		// do nothing.
		if (tagsAdapter != null)
			showDialog(SHOW_TAGS);
		break;
	default:
		break;
	}
	}

    /**
     * Shows each tag's icon, name and checked state straight from the tags list.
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
    			// The checkbox only shows the state. Taking clicks and focus away from it lets a
    			// tap reach the dialog's item listener, which toggles the tag.
    			tags_check.setClickable(false);
    			tags_check.setFocusable(false);
    			DalvonixTags ats = tags.get(position);
    			child_icon.setImageBitmap(ats.getBitmap());
    			child_text.setText(ats.getTag());
    			tags_check.setChecked(ats.isCheck());
    			return convertView;
    		}
    }

    class UploadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
        }

        @Override
        protected String doInBackground(String... para) {
			String url = "https://pics.example/uploadimg2.php";
			// The parameters are, in order, email, description, source and tag_text, as passed by
			// the upload button.
			return HttpUtils.uploadImage(url, para[0], para[1], para[2], para[3], bm);
        }

        @Override
        protected void onPostExecute(String result) {
			// The email is saved whether or not the upload worked.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty or null reply counts as failure. Any other reply is shown to the user as it
			// came.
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
        protected Integer doInBackground(String... para) {
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no reply, no adapter is ever made, so the tags dialog stays unavailable.
			if (result == null) return null;
			try {
			// Expects a JSON array of objects, each with "tag", "value" and "cover" strings.
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				DalvonixTags dalvonixTags = new DalvonixTags();
				JSONObject jb = ja.getJSONObject(i);
				dalvonixTags.setTag(jb.getString("tag"));
				dalvonixTags.setValue(jb.getString("value"));
				dalvonixTags.setCover(jb.getString("cover"));
				tags.add(dalvonixTags);
			}
			// The adapter is created on the main thread only after the whole list is parsed, so it
			// never sees a half-filled list.
			publishProgress(0);
			for (DalvonixTags ats : tags) {
				// Covers are fetched one by one in their "s48" form, and each loaded icon triggers
				// a refresh. Tags whose icon fails keep no bitmap.
				Bitmap bitmap = DalvonixTools.cacheCategoryImage(
						UploadActivity.this, StringUtil.reDoUrl(
								ats.getCover(), "s48"));
				if (bitmap != null) {
					ats.setBitmap(bitmap);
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
			// Code 0 means the list is ready, and code 1 means an icon arrived.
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
