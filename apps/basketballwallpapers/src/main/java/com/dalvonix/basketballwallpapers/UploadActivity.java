/*
 * Lets a user pick an image from the device, check it against size and aspect-ratio rules, choose
 * up to three tags and upload it with an email, description and source URL. onCreate opens the
 * picker and starts TagsTask, which fetches the tag list as JSON in the background, creates
 * tagsAdapter on the UI thread and then fills in tag icons one at a time. onActivityResult decodes
 * the picked image into the shared bm field, and the tags dialog writes the chosen values into
 * tag_text. onClick checks both before UploadTask sends them. Dialogs are requested through
 * showDialog ids and built in onCreateDialog.
 */
package com.dalvonix.basketballwallpapers;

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

import com.dalvonix.basketballwallpapers.data.DalvonixTags;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;
import com.dalvonix.basketballwallpapers.util.HttpUtils;
import com.dalvonix.basketballwallpapers.util.Regex;
import com.dalvonix.basketballwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener{
	/**
	 * Stream opened on the picked image's content URI in onActivityResult and decoded from there.
	 */
	InputStream result = null;
	/**
	 * Type filter for the picker intent; the wildcard lets any image type through.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	/**
	 * Request code passed by openAlbum; onActivityResult handles only results carrying it.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;

	AutoCompleteTextView email;

	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	ImageView img1;

	TagsAdapter tagsAdapter;

	DalvonixApp app;

	/**
	 * Shared by TagsTask, which appends to it, and by the adapter and the dialog, which read and
	 * toggle each entry's check flag. List position is the index used by all three.
	 */
	ArrayList<DalvonixTags> tags=new ArrayList<DalvonixTags>();

	/**
	 * Value of every checked tag, each followed by ';'. It stays empty until the tags dialog's
	 * OK-labelled button is pressed, and while it is empty the upload is refused.
	 */
	String tag_text="";

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int CHOOSE_PIC=1;
	private final int SHOW_TAGS=2;
	private final int UPLOAD_PIC=3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);

		app = (DalvonixApp) getApplication();
		DalvonixTools.loadSetting(UploadActivity.this);

		img1=(ImageView)findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);

		email=(AutoCompleteTextView)findViewById(R.id.email);
		upload_desc=(EditText)findViewById(R.id.upload_desc);
		upload_source_url=(EditText)findViewById(R.id.upload_source_url);
		upload_tags=(TextView)findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");

		// The picker opens at once while the tags load at the same time.
		openAlbum();

		new TagsTask().execute("");
	}

	/**
	 * Asks any openable-content provider for an image; the pick comes back through
	 * onActivityResult under ACTIVITY_GET_IMAGE.
	 */
	private void openAlbum(){
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}

	ProgressDialog uploadDialog;
	/**
	 * showDialog builds each id's dialog once and then reuses it, so the tags dialog is shown
	 * only once tagsAdapter exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id){
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if (tagsAdapter == null) {
				return null;
			}
			dialog=new AlertDialog.Builder(this)
			.setTitle(R.string.tags_title)
			.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Unchecking is always allowed. Checking counts the current checks first, so
					// at most three tags are ever selected; with three already checked, a fourth
					// tap shows a message and changes nothing.
					DalvonixTags at=tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						int count=0;
						for(DalvonixTags aTags:tags){
							if(aTags.isCheck()){
								count++;
							}
						}
						if(count>=3){
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						}else{
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Builds both strings in list order. For example, checked tags with values x
					// and y and names X and Y give tag_text "x;y;" and the label "X,Y,". With
					// nothing checked, tag_text becomes empty.
					StringBuffer sendText=new StringBuffer();
					StringBuffer showText=new StringBuffer();
					for(int i=0;i<tags.size();i++){
						DalvonixTags aTags=tags.get(i);
						if(aTags.isCheck()){
							sendText.append(aTags.getValue()).append(";");
							showText.append(aTags.getTag()).append(",");
						}
					}
					tag_text=sendText.toString();
					upload_tags.setText(showText.toString());
				}
			})
			.create();
			break;
		case UPLOAD_PIC:
			// Cancelable, so Back dismisses the spinner without stopping UploadTask.
			uploadDialog = new ProgressDialog(UploadActivity.this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog=uploadDialog;
			break;
		case CHOOSE_PIC:
			// Shown for a rejected image. The cancel-labelled button closes the activity, and the
			// OK-labelled one reopens the picker.
			dialog=new AlertDialog.Builder(this)
			.setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAlbum();
				}
			})
			.create();
			break;
		}
		return dialog;
	}

	/**
	 * Image decoded from the latest pick; UploadTask reads it from its background thread.
	 */
	Bitmap bm=null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing here.
		if (resultCode == RESULT_OK){
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE){
				try{
					Uri originalUri = data.getData();
					result = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					// Content that BitmapFactory cannot decode just reopens the picker.
					if (bm == null) {
						openAlbum();
						return;
					}
					float h=bm.getHeight();
					float w=bm.getWidth();
					// Rejected only when both sides are small: 600x400 is rejected here, while
					// 600x800 passes this test but then fails the ratio check (0.75).
					if(w<640&&h<480){
						bm.recycle();
						showDialog(CHOOSE_PIC);
					}else{
						// The ratio is compared as an exact float, so only exact division results
						// match. For example, 1280x960 gives 4f/3f and 1200x1000 gives 1.2f, while
						// 1281x960 is rejected.
						float scale=w/h;
						AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
						// only a few fixed aspect ratios are accepted
						if(scale==4f/3f||scale==1.2f||scale==1.1241218f){
							img1.setImageBitmap(bm);
						}else{
							bm.recycle();
							showDialog(CHOOSE_PIC);
						}
					}
				}catch (IOException e){
					System.out.println(e.getMessage());
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The tags dialog opens only after TagsTask has created the adapter, so taps made before
		// the tags load do nothing.
		switch(v.getId()){
		case R.id.upload_tags:
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		case R.id.upload_pic:
			// Checks run in order: empty email, no tags, email format, then a missing image, which
			// reopens the picker instead of showing a message.
			final String emailtext=email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				return;
			}
			if(!Regex.checkEmail(emailtext,5)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}
			if(bm==null){
				openAlbum();
				return;
			}
			final String description=upload_desc.getText().toString();
			final String source=upload_source_url.getText().toString();
			// The argument order must match the params[0..3] indices that doInBackground passes to
			// HttpUtils.uploadImage.
			new UploadTask().execute(emailtext,description,source,tag_text);
			break;
		case R.id.dirctory:
			openAlbum();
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
			// Reuses convertView when given one. The checkbox is made non-clickable and
			// non-focusable so a row tap reaches the dialog's click listener, which owns the check
			// state.
			View v = convertView;
			if (v == null) {
				v=View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon=(ImageView)v.findViewById(R.id.tags_icon);
			TextView child_text=(TextView)v.findViewById(R.id.tags_text);
			CheckBox tags_check=(CheckBox)v.findViewById(R.id.tags_check);
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags tag=tags.get(position);

			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return v;
		}
	}

	class UploadTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url="https://pics.wallpapers.example/uploadimg2.php";
			// Runs off the UI thread and returns the server's reply text.
			return HttpUtils.uploadImage(url,params[0],params[1],params[2],params[3],bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The email is saved through updateSetting whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if(uploadDialog!=null&&uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// A reply that StringUtil.isNull flags is reported as an upload error; any other reply
			// is shown word for word in a dialog.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}
	}

	private class TagsTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String url="http://pics.wallpapers.example/tags";
			String result=HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// A failed request leaves tags empty and the adapter null, so the tags dialog never
			// opens.
			if (result == null) {
				return null;
			}
			try {
				// Parses an array of objects with tag, value and cover strings. If parsing fails
				// partway, the tags added so far remain, but publishProgress(0) is skipped and no
				// adapter is created.
				JSONArray ja = new JSONArray(result);
				for(int i=0;i<ja.length();i++) {
					DalvonixTags dalvonixTags=new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				publishProgress(0);//更新列表

				// Icons are fetched only after the adapter exists, and each one that loads
				// triggers a redraw.
				Bitmap bitmap;
				for(DalvonixTags aTags:tags){//设置照片
					bitmap=DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));//缓存图片
					if(bitmap!=null){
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
			// Runs on the UI thread. Code 0 creates the adapter once the list is complete; code 1
			// redraws the rows to show a newly set icon.
			switch(values[0]){
			case 0:
				tagsAdapter=new TagsAdapter();
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

}
