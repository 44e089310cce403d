/*
 * Lets the user pick an image, checks its size and aspect ratio, lets them choose up to three tags
 * fetched from a server, and uploads the image with an email, a description and a source URL.
 * onCreate wires the views, opens the image picker at once and starts TagsTask. onActivityResult
 * decodes the chosen image into the shared field bm. The tags dialog writes the chosen values into
 * tag_text, and onClick validates the inputs before starting UploadTask, which sends bm and those
 * strings in the background. TagsTask fills the shared tags list off the main thread and creates
 * tagsAdapter through a progress update, so the tags dialog stays unavailable until that update
 * arrives.
 */
package com.dalvonix.asiancelebritywallpapers;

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

import com.dalvonix.asiancelebritywallpapers.data.DalvonixTags;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DalvonixTools;
import com.dalvonix.asiancelebritywallpapers.util.HttpUtils;
import com.dalvonix.asiancelebritywallpapers.util.Regex;
import com.dalvonix.asiancelebritywallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {

	/**
	 * Type filter passed to the picker; its value matches any image type, not only JPEG.
	 */
	public final static String MIME_TYPE_IMAGE_JPEG = "image/*";
	/**
	 * Request code that onActivityResult checks before decoding the returned image.
	 */
	public final static int ACTIVITY_GET_IMAGE = 0;
	InputStream result = null;
	ImageView img1;
	AutoCompleteTextView  email;
	EditText upload_desc;
	EditText upload_source_url;
	DalvonixApp app;
	TextView upload_tags;
	ProgressDialog uploadDialog;
	
	/**
	 * Filled by TagsTask and read by TagsAdapter and the tags dialog; each entry's check flag
	 * marks whether it is selected.
	 */
	ArrayList<DalvonixTags> tags=new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	
	/**
	 * Holds the semicolon-terminated values of the checked tags, set only when OK is pressed in
	 * the tags dialog; while empty, upload is refused.
	 */
	String tag_text="";
	
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int CHOOSE_PIC=1;
	private final int SHOW_TAGS=2;
	private final int UPLOAD_PIC=3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app = (DalvonixApp) getApplication();
		DalvonixTools
				.loadSetting(this);

		img1 = (ImageView) findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(UploadActivity.this);
		findViewById(R.id.upload_pic).setOnClickListener(UploadActivity.this);
		email =(AutoCompleteTextView )findViewById(R.id.email);
		upload_desc =(EditText )findViewById(R.id.upload_desc);
		upload_source_url =(EditText )findViewById(R.id.upload_source_url);
		upload_tags =(TextView)findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");
		openAlbum();
		
		// The argument is ignored; doInBackground uses a fixed URL.
		new TagsTask().execute("");
	}

	private void openAlbum()
	{
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}
	
	/**
	 * Each dialog is built once per id and then reused by showDialog, so the tags list is bound to
	 * whatever tagsAdapter exists on the first call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id)
		{
		// Shown when an image is rejected; the button labelled cancel closes the activity and the
		// one labelled ok reopens the picker.
		case CHOOSE_PIC:
			dialog=new AlertDialog.Builder(UploadActivity.this)
			.setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UploadActivity.this.finish();			
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAlbum();
					
				}
			})
			.create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}
			dialog=new AlertDialog.Builder(UploadActivity.this).setTitle(R.string.tags_title)
			.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Tapping a row toggles it. Unchecking is never limited, but checking a new
					// tag is refused while three are already checked: with three checked, a fourth
					// tap counts 3, shows the message and leaves the row unchecked.
					DalvonixTags at=tags.get(which);
					if(at.isCheck())
					{
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						int check_num =0;
						for(DalvonixTags tag:tags)
						{
							if(tag.isCheck())
							{
								check_num++;
							}
						}
						if(check_num>=3)
						{
							DalvonixTools
							.tolMessage(UploadActivity.this,
									UploadActivity.this.getString(R.string.tags_choose_more));
							return;
						}
						at.setCheck(true);
						tagsAdapter.notifyDataSetChanged();
					}
				}
			}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Example: checked tags with values a and b and names A and B give tag_text
					// "a;b;" and the label "A,B,". Each separator is appended after every item, so
					// both strings end with one.
					StringBuffer sendText=new StringBuffer();
					StringBuffer showText=new StringBuffer();
					for(int i=0;i<tags.size();i++)
					{
						DalvonixTags tag =tags.get(i);
						if(tag.isCheck())
						{
							sendText.append(tag.getValue());
							sendText.append(";");
							showText.append(tag.getTag());
							showText.append(",");
						}
					}
					tag_text=sendText.toString();
					upload_tags.setText(showText.toString());
				}
			})
			.create();
			break;
		case UPLOAD_PIC:
			// Kept in a field so that UploadTask.onPostExecute can dismiss it.
			uploadDialog = new ProgressDialog(UploadActivity.this);
			uploadDialog.setMessage(UploadActivity.this.getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog=uploadDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Decoded image shared with onClick and UploadTask; it stays null until an image decodes.
	 */
	Bitmap bm=null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}

		ContentResolver resolver = this.getContentResolver();
		if (requestCode == ACTIVITY_GET_IMAGE) {
			try {
				Uri original = data.getData();
				result = resolver.openInputStream(original);
				bm = BitmapFactory.decodeStream(result);
				// decodeStream returns null when the content is not a decodable image, so the
				// picker is reopened.
				if (bm == null) {
					openAlbum();
					return;
				}
				float h = bm.getHeight();
				float w = bm.getWidth();
				// Rejected only when both sides are small. For example, 600x400 is rejected, while
				// 600x500 goes on to the ratio check.
				if (w < 640 && h < 480) {
					bm.recycle();
					showDialog(CHOOSE_PIC);
				} else {
					// The float ratio is compared exactly. 1600x1200 gives the same float as 8/6
					// and 1200x1000 the same as 6/5, so both are accepted; 1920x1080 matches no
					// allowed value and is rejected.
					float scale = w / h;
					AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
					// only a few fixed aspect ratios are accepted
					if (scale == 8 / (float) 6 || scale == 6 / (float) 5
							|| scale == 1.1241218F) {

						img1.setImageBitmap(bm);
					} else {
						bm.recycle();
						showDialog(CHOOSE_PIC);
					}
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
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
			// The checks run in order: email present, tags chosen, email format, then image. The
			// first failing check stops the upload.
			String emailtext=email.getText().toString();
			if(StringUtil.isNull(emailtext))
			{
				DalvonixTools
				.tolMessage(UploadActivity.this,
						R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text))
			{
				DalvonixTools
				.tolMessage(UploadActivity.this,
						R.string.tags_error);
				return;
			}
			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools
				.tolMessage(UploadActivity.this,
						R.string.email_error);
				return;
			}
			if(bm==null)
			{
				// With no decoded image, the picker opens instead of uploading.
				openAlbum();
				return;
			}
			String description=upload_desc.getText().toString();
			String source_url=upload_source_url.getText().toString();

			// The argument order must match the indexes read in UploadTask.doInBackground: email,
			// description, source URL, tags.
			new UploadTask().execute(emailtext,description,source_url,tag_text);
			break;
		case R.id.upload_tags:
			// tagsAdapter stays null until TagsTask publishes its first progress update, so taps
			// before then do nothing.
			if (tagsAdapter == null) {
				return;
			}
			showDialog(SHOW_TAGS);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the activity's tags list directly, so notifyDataSetChanged is enough to show changed
	 * check flags or icons.
	 */
	class TagsAdapter extends BaseAdapter
	{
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
			if (convertView == null)
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			ImageView child_icon=(ImageView)convertView.findViewById(R.id.tags_icon);
			TextView child_text=(TextView)convertView.findViewById(R.id.tags_text);
			CheckBox tags_check=(CheckBox)convertView.findViewById(R.id.tags_check);
			// Because the checkbox cannot take clicks or focus, taps reach the list row, and the
			// dialog's item listener toggles the flag.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag=tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
	}
	
	/**
	 * Downloads a JSON array of objects, each with tag, value and cover fields, then loads one
	 * small cover image per tag. If the response is null or parsing fails before the list is
	 * complete, progress 0 is never published and tagsAdapter stays null.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		protected Integer doInBackground(String... urls) {
			String d_url = "http://pics.photohost.example/tags";
			 String result = HttpUtils.requestXML(d_url);
			
			 AWLog.i("tags result:"+result);
			 if (result == null) {
				 return null;
			 }
			try {
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags ac = new DalvonixTags();
					JSONObject jo = ja.getJSONObject(i);
					ac.setTag(jo.getString("tag"));
					ac.setValue(jo.getString("value"));
					ac.setCover(jo.getString("cover"));
					tags.add(ac);
				}
				// Progress 0 lets onProgressUpdate create the adapter on the main thread once the
				// list is filled.
				publishProgress(0);
				for (DalvonixTags ac : tags) {
					String c_url = StringUtil.reDoUrl(ac
							.getCover(), "s48");
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							UploadActivity.this, c_url);
					if (bitmap != null) {
						ac.setBitmap(bitmap);
						// Progress 1 is sent only for covers that loaded, and it refreshes the
						// rows to show the new icon.
						publishProgress(1);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the main thread, so creating and refreshing the adapter here is allowed.
		 */
		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
			case 0:
				tagsAdapter=new TagsAdapter();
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
	 * Shows the progress dialog, uploads on a background thread, then reports the server's reply.
	 */
	class UploadTask extends AsyncTask<String, String, String> {


		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		protected String doInBackground(String... arg) {
			String d_url = "https://pics.photohost.example/uploadimg2.php";
			// bm is read from the activity field at the time this runs, not when the task was
			// started.
			return HttpUtils.uploadImage(d_url,arg[0].toString(),arg[1].toString(),arg[2].toString(),arg[3].toString(),
					bm);
		}

		protected void onPostExecute(String result) {
			DalvonixTools
			.updateSetting(UploadActivity.this,email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty or null reply is reported as an error; otherwise the reply text is shown as
			// it arrives in a dialog.
			if (StringUtil.isNull(result)) {
				DalvonixTools
						.tolMessage(UploadActivity.this, UploadActivity.this.getString(R.string.uploaderr));
			} else {
				AWLog.i(result);
				
				new AlertDialog.Builder(UploadActivity.this).setMessage(
						result).show();
			}

		}
	}

	

}
