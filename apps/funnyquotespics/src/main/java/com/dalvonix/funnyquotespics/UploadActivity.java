/*
 * Lets the user pick an image, choose up to three tags and send both to a server with an email
 * address, description and source URL. onCreate opens the image picker and starts TagsTask, which
 * downloads the tag list and icons in the background and builds TagsAdapter once the list is
 * parsed. onActivityResult decodes the chosen image into bm and keeps it only if it passes a size
 * and ratio check; otherwise a dialog offers another pick. The tags dialog writes the chosen
 * values into tag_text, and the upload button checks the fields before UploadTask posts them
 * together with bm.
 */
package com.dalvonix.funnyquotespics;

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

import com.dalvonix.funnyquotespics.data.DalvonixTags;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;
import com.dalvonix.funnyquotespics.util.HttpUtils;
import com.dalvonix.funnyquotespics.util.Regex;
import com.dalvonix.funnyquotespics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	InputStream result = null;
	public final static int ACTIVITY_GET_IMAGE = 0;
	ImageView img1;
	AutoCompleteTextView  email;
	EditText upload_desc,upload_source_url;
	/**
	 * Type filter given to the picker; the value matches any image type, not only JPEG.
	 */
	public final static String MIME_TYPE_IMAGE_JPEG = "image/*";
	ProgressDialog uploadDialog;
	DalvonixApp app;
	TagsAdapter tagsAdapter;
	/**
	 * Filled by TagsTask and read by the adapter and both tag dialog listeners; each item's check
	 * flag records the user's choice.
	 */
	ArrayList<DalvonixTags> tags=new ArrayList<DalvonixTags>();
	/**
	 * Semicolon-joined values of the checked tags, set only when the tags dialog is confirmed;
	 * empty blocks the upload.
	 */
	String tag_text="";
	TextView upload_tags;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upload);
		app = (DalvonixApp) this.getApplication();
		// Runs before the adapter below reads DalvonixTools.upload_users for the email
		// suggestions.
		DalvonixTools.loadSetting(this);
		img1 = (ImageView) findViewById(R.id.img1);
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
		// The picker opens at once, and the tag download starts in parallel.
		openAlbum();
		new TagsTask().execute("");
	}

	private void openAlbum() {
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
	}
	private final int CHOOSE_PIC=1;
	private final int SHOW_TAGS=2;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id){
		case CHOOSE_PIC:
			// The button showing the cancel text closes the activity, while the one showing the ok
			// text reopens the picker.
			dialog=new AlertDialog.Builder(UploadActivity.this)
			.setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	finish();
			    }
			})
			.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener(){

				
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
			// showDialog builds each id once and reuses it, so this dialog keeps the adapter that
			// existed when it was first shown.
			dialog =new AlertDialog.Builder(UploadActivity.this)
			.setTitle(R.string.tags_title)
            .setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	DalvonixTags at=tags.get(which);
                	if(at.isCheck()){
                    	at.setCheck(false);
                    	tagsAdapter.notifyDataSetChanged();
                    }else{
                    	// at most three tags may be selected
                    	int count=0;
                    	for(DalvonixTags aTags:tags){
                    		if(aTags.isCheck())
                    			count++;
                    	}
                    	// With three tags already checked, tapping a fourth shows a toast and
                    	// changes nothing; tapping a checked tag always unchecks it.
                    	if(count>=3){
                    		DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
                    	}else{
                        	at.setCheck(true);
                        	tagsAdapter.notifyDataSetChanged();
                    	}
                    }     
                }
            })
            .setPositiveButton(R.string.alert_cancel, 
	             new DialogInterface.OnClickListener() {
	             // Nothing is undone here: checks toggled in the list stay set, but tag_text and
	             // the label keep their last confirmed values.
	             public void onClick(DialogInterface dialog, int whichButton){
	
	             }
            })
            .setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	StringBuffer sendText=new StringBuffer();
            	StringBuffer showText=new StringBuffer();
            	// For checked values "a" and "b", sendText becomes "a;b;" and the label shows both
            	// names with a trailing comma.
            	for(int i=0;i<tags.size();i++){
            		DalvonixTags at=tags.get(i);
            		if(at.isCheck()){
            			sendText.append(at.getValue()).append(";");
            			showText.append(at.getTag()).append(",");
            		}
            	}
            	tag_text=sendText.toString();
            	upload_tags.setText(showText.toString());
            }
            })
           .create();
			break;
		case UPLOAD_PIC:
			// Cancelable, so the user can hide it while the upload keeps running; onPostExecute
			// only dismisses it if it is still showing.
			uploadDialog=new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog=uploadDialog;
			break;
		}
		
		return dialog;
	}
	/**
	 * Decoded picture shared by onActivityResult, the upload check and UploadTask, which sends it.
	 */
	Bitmap bm = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves bm and the preview as they were.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == ACTIVITY_GET_IMAGE) {
				try {
					
					Uri originalUri = data.getData(); // 获得图片的uri
					result = resolver.openInputStream(originalUri);
					bm = BitmapFactory.decodeStream(result);
					// Content that does not decode as an image sends the user straight back to the
					// picker.
					if (bm == null) {
						openAlbum();
						return;
					}
					float h=bm.getHeight();
					float w=bm.getWidth();
					
					// Only images below both 640 wide and 480 high fail here; 700x100 passes this
					// test but has ratio 7 and fails the next one.
					if(w<640&&h<480){
						bm.recycle();
						showDialog(CHOOSE_PIC);
					}else{
						float scale=w/h;
						
						AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
						// only a few fixed aspect ratios are accepted
						if(scale==1.3333334F||
								scale==1.2F||	
								scale==1.1241218F){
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_pic:
			// Checks run in order: empty email, no tags, email format, then no image, which
			// reopens the picker instead of showing a toast.
			String emailtext = email.getText().toString();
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
				return;
			}
			String description=upload_desc.getText().toString();
			String source=upload_source_url.getText().toString();
			// The parameter order must match the indexes used in doInBackground.
			new UploadTask().execute(emailtext,description,source,tag_text);
			break;
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_tags:
			// Before TagsTask publishes its first progress the adapter is null, so the tap is
			// ignored.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}
	private final int UPLOAD_PIC=3;
	class UploadTask extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url="https://gallery.example/uploadimg2.php";
			return HttpUtils.uploadImage(url,params[0],params[1],params[2],params[3],bm);
		}

		@Override
		protected void onPostExecute(String result) {

			// The email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if (uploadDialog != null && uploadDialog.isShowing())
				uploadDialog.dismiss();
			// A null or empty reply counts as failure; any other text from the server is shown to
			// the user as it is.
			if (StringUtil.isNull(result)) {
				
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			} else {
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this)
				.setMessage(result)
				.show();
			}

		}
	}
	
	private class TagsTask extends AsyncTask<String, Integer, Integer> { 
		protected Integer doInBackground(String... params) { 
			String url="http://gallery.example/tags";
			
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// With no reply the list stays empty and no adapter is made, so the tags dialog never
			// opens.
			if (result == null) {
				return null;
			}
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
				// Creates the adapter on the UI thread once every tag is parsed; a JSON error
				// before this point leaves it null.
				publishProgress(0);
				for(DalvonixTags aTags:tags){
						Bitmap bitmap=DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(),"s48"));
						if(bitmap!=null){
							aTags.setBitmap(bitmap);
							// Sent after each icon that loads, so rows refresh as icons arrive;
							// tags whose icon fails keep a null bitmap.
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
	
	class TagsAdapter extends BaseAdapter{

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
			// Ids are positions, as the list never reorders.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon=(ImageView)convertView.findViewById(R.id.tags_icon);
			TextView child_text=(TextView)convertView.findViewById(R.id.tags_text);
			CheckBox tags_check=(CheckBox)convertView.findViewById(R.id.tags_check);
			// Keeping the checkbox from taking touches or focus lets a row tap reach the dialog's
			// item listener, which toggles the flag that the next refresh shows.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags tag=tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
    	
    }
	
}
