/*
 * Lets the user pick an image, checks its size and shape, choose up to three tags and upload the
 * image with an email, description and source. Creation opens the picker and starts TagsTask,
 * which fills the shared tags list from a JSON feed and builds tagsAdapter. The tag dialog toggles
 * check flags on those same objects, and its OK button turns them into tag_text. onActivityResult
 * decodes the pick into bm, and UploadTask sends bm with the form fields, so an upload needs both
 * tag_text and bm set first.
 */
package com.dalvonix.funnyanimalwallpapers;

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

import com.dalvonix.funnyanimalwallpapers.data.DalvonixTags;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimalwallpapers.util.HttpUtils;
import com.dalvonix.funnyanimalwallpapers.util.Regex;
import com.dalvonix.funnyanimalwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传图片页面
 *
 */
public class UploadActivity extends Activity implements View.OnClickListener{

	// 选择上传的图片
	public static final int ACTIVITY_GET_IMAGE = 0;
	/** 图片类型 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";

	AutoCompleteTextView email;
	EditText upload_desc,upload_source_url;
	TextView upload_tags;
	ImageView img1;
	/**
	 * Stream opened on the picked image; it is replaced on each pick.
	 */
	InputStream result = null;
	/**
	 * Shared by TagsTask, TagsAdapter and the tag dialog; each item's check flag records the
	 * current selection.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Holds the checked tag values, each followed by a semicolon, and is set only by the tag
	 * dialog's OK button; while it is empty, upload is refused.
	 */
	String tag_text="";
	ProgressDialog uploadDialog;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog on first use.
	 */
	private final int CHOOSE_PIC  = 1;
	private final int SHOW_TAGS  = 2;
	private final int UPLOAD_PIC  = 3;
	/**
	 * Decoded picture handed to UploadTask; it stays null until a pick decodes.
	 */
	Bitmap bm = null;
	DalvonixApp app;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		app=(DalvonixApp) getApplication();
		DalvonixTools.loadSetting(this);
		img1=(ImageView) findViewById(R.id.img1);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		email=(AutoCompleteTextView) findViewById(R.id.email);
		upload_desc=(EditText) findViewById(R.id.upload_desc);
		upload_source_url=(EditText) findViewById(R.id.upload_source_url);
		upload_tags=(TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);

		// Suggests entries from DalvonixTools.upload_users as the email is typed, while the field
		// itself starts empty.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
		email.setAdapter(adapter);
		email.setText("");

		// The picker opens at once while tags load in parallel; the tags field does nothing until
		// the adapter exists.
		openAlbum();
		new TagsTask().execute("");
	}


	private void openAlbum(){
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
		// Shown for a pick that fails to decode or fails the size checks; the alert_cancel button
		// closes the page and the alert_ok button reopens the picker.
		case CHOOSE_PIC:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel,new android.content.DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					UploadActivity.this.finish();
				}
			})
			.setNegativeButton(R.string.alert_ok,new android.content.DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					openAlbum();
				}

			}).create();
			break;
		case SHOW_TAGS:
			// A turned screen restores this dialog before the tags arrive.
			if(tagsAdapter==null)return null;
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.tags_title)
			.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DalvonixTags at=tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						// Counts the checked tags before adding one, so with three already checked
						// a fourth tap only shows a toast.
						int count=0;
						for(DalvonixTags aTags: tags){
							if(aTags.isCheck())count++;
						}
						if(count>=3){
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						}else{
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}

			})
			.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				// Leaves the check flags as they are, and tag_text keeps its last confirmed value.
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Builds tag_text from values and the label from tag names, each with a
					// trailing separator: checked values x and y give "x;y;", and labels X and Y
					// are shown as "X,Y,".
					StringBuffer sendText=new StringBuffer();
					StringBuffer showText=new StringBuffer();
					for(int i=0;i<tags.size();i++){
						DalvonixTags aTags=tags.get(i);
						if(aTags.isCheck()){
							sendText.append(aTags.getValue());
							sendText.append(";");
							showText.append(aTags.getTag());
							showText.append(",");
						}
					}
					tag_text=sendText.toString();
					upload_tags.setText(showText.toString());
				}
			}).create();
			break;

		case UPLOAD_PIC:
			// Kept in uploadDialog so UploadTask can dismiss it; cancelling it with back only
			// closes the dialog and does not stop the upload.
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog=uploadDialog;
			break;	
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves bm and the image view unchanged.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if( requestCode == ACTIVITY_GET_IMAGE ){
				try {
					Uri originalUri = data.getData();//获得图片的uri
					result = resolver.openInputStream(originalUri);
					// decodeStream returns null when the data is not a decodable image.
					bm = BitmapFactory.decodeStream(result);
					if(bm==null){
						showDialog(CHOOSE_PIC);
						return;
					}

					float h=(float)bm.getHeight();
					float w=(float)bm.getWidth();
					// Rejects only when both sides are small: 320x240 is rejected, while 600x800
					// moves on to the ratio check because its height is not under 480.
					if(w<640&&h<480){
						bm.recycle();
						showDialog(CHOOSE_PIC);
					}else{
						// Ratios are compared as exact floats: 1024x768 gives 1024f/768f =
						// 1.3333334f and is shown, while 1025x768 matches none and is rejected.
						float scale=w/h;
						AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
						// 只接受 4:3、6:5 等标准宽高比
						if(scale==1.3333334f||scale==1.2f||scale==1.1241218f){
							img1.setImageBitmap(bm);
						}else{
							bm.recycle();
							showDialog(CHOOSE_PIC);
						}
					}
				} catch (IOException e) {
					System.out.println(e.getMessage());

				}
			}
		}

	}

	/**
	 * Upload checks run in order: email present, tags chosen, email passing Regex.checkEmail with
	 * 5, then a picture present; without a picture the picker reopens instead of uploading.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_pic:
			String emailtext=email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}
			if(!Regex.checkEmail(emailtext, 5)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if(bm==null){
				openAlbum();
			}else{
				String description=upload_desc.getText().toString();
				String source=upload_source_url.getText().toString();
				// Parameter order matters, because doInBackground reads email, description, source
				// and tags by index.
				new UploadTask().execute(emailtext,description,source,tag_text);
			}
			break;
		case R.id.upload_tags:
			if(tagsAdapter!=null)showDialog(SHOW_TAGS);
			break;
		}

	}


	/**
	 * Runs the upload off the main thread, showing the progress dialog before and dismissing it
	 * after.
	 */
	class UploadTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			UploadActivity.this.showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.wallpaper-host.example/uploadimg2.php";
			// Reads the activity's bm at the moment the request starts.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3],bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// Passes the typed email to updateSetting whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if(uploadDialog!=null&&uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// A result that StringUtil.isNull accepts shows a toast; any other text is shown as
			// returned, in a plain dialog.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
			}
		}

	}


	/**
	 * 加载标签显示
	 *
	 */
	private class TagsTask extends AsyncTask<String,Integer,Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			String url="http://pics.wallpaper-host.example/tags";
			String result=HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			if(result==null)return null;
			try {
				JSONArray ja=new JSONArray(result);
				for(int i=0;i<ja.length();i++){
					DalvonixTags dalvonixTags=new DalvonixTags();
					JSONObject jb=ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Progress 0 makes onProgressUpdate create the adapter on the main thread before
				// any icon loads, so the list can open with text only.
				publishProgress(0);
				for(DalvonixTags aTags:tags){
					// Fetches the cover through StringUtil.reDoUrl with "s48", and each icon that
					// arrives triggers a redraw.
					Bitmap bitmap=DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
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
			switch (values[0]) {
			case 0:
				tagsAdapter=new TagsAdapter();
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Reads the shared tags list directly, so rows reflect check flags and icons as soon as
	 * notifyDataSetChanged runs.
	 */
	class TagsAdapter extends BaseAdapter{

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
			if(convertView == null){
				// Reuses convertView when given and inflates tagsitem only for new rows.
				convertView=View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon=(ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text=(TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check=(CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox only shows state; with it unclickable and unfocusable, taps reach the
			// list row, whose handler flips the flag.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
	}

}
