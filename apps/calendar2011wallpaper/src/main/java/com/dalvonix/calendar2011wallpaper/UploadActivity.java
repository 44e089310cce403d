/*
 * Lets the user pick an image, choose up to three tags and upload the image together with an
 * email, a description and a source URL. On creation it opens the system content picker and starts
 * TagsTask. TagsTask reads the tag list as JSON into the shared tags list, creates the adapter
 * once parsing ends and refreshes it as each icon arrives. A picked image is decoded into bm and
 * kept only if it passes the size and ratio checks; otherwise the CHOOSE_PIC dialog offers another
 * pick. The tags dialog writes the confirmed values into tag_text, and the upload button checks
 * email, tags and image before UploadTask posts everything and shows the server reply.
 */
package com.dalvonix.calendar2011wallpaper;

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

import com.dalvonix.calendar2011wallpaper.data.DalvonixTags;
import com.dalvonix.calendar2011wallpaper.util.AWLog;
import com.dalvonix.calendar2011wallpaper.util.DalvonixTools;
import com.dalvonix.calendar2011wallpaper.util.HttpUtils;
import com.dalvonix.calendar2011wallpaper.util.Regex;
import com.dalvonix.calendar2011wallpaper.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener{
	/**
	 * Request code for the picker; onActivityResult handles only this code.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
	DalvonixApp app;
	AutoCompleteTextView email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	/**
	 * Holds the stream opened for the most recently picked image.
	 */
	InputStream result = null;
	/**
	 * Filled by TagsTask in the background and read by position by TagsAdapter and by both
	 * listeners of the tags dialog.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Semicolon-joined values of the confirmed tags. It stays empty until the OK button of the
	 * tags dialog is pressed, and while it is empty the upload is refused.
	 */
	String tag_text = "";
	TagsAdapter tagsAdapter;
	/**
	 * Assigned when the UPLOAD_PIC dialog is first created, so it stays null until the first
	 * upload starts.
	 */
	ProgressDialog uploadDialog;
	
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int CHOOSE_PIC = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	
	ImageView img1;
	
	/**
	 * The decoded picked image that UploadTask sends; null until a pick decodes.
	 */
	Bitmap bm = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        app = (DalvonixApp)getApplication();
        DalvonixTools.loadSetting(this);
        img1 = (ImageView)findViewById(R.id.img1);
        findViewById(R.id.dirctory).setOnClickListener(this);
        findViewById(R.id.upload_pic).setOnClickListener(this);
        email = (AutoCompleteTextView)findViewById(R.id.email);
        upload_desc = (EditText)findViewById(R.id.upload_desc);
        upload_source_url = (EditText)findViewById(R.id.upload_source_url);
        upload_tags = (TextView)findViewById(R.id.upload_tags);
        upload_tags.setOnClickListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				DalvonixTools.upload_users);
        email.setAdapter(adapter);
        email.setText("");
        // The picker opens at once while the tags load in parallel.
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
    	Dialog dialog = null;
    	switch(id){
    	case CHOOSE_PIC:
			// The positive button, labelled with the cancel text, closes the activity; the
			// negative button, labelled OK, reopens the picker.
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							UploadActivity.this.finish();
						}
					})
			.setNegativeButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							openAlbum();
						}
					}).create();
    		break;
    	case SHOW_TAGS:
    		// A turned screen restores this dialog before the tags arrive.
    		if(tagsAdapter == null){
    			return null;
    		}
    		dialog = new AlertDialog.Builder(this)
		    .setTitle(R.string.tags_title)
		    .setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            // which indexes tags directly because the adapter lists the tags in the same
		            // order.
		            DalvonixTags at = tags.get(which);
		            if(at.isCheck()){
		            	at.setCheck(false);
		            	tagsAdapter.notifyDataSetChanged();
		            }else{
		            	// Counts the tags already checked; with three checked, a fourth is refused
		            	// with a message, so at most three can be selected.
		            	int count = 0;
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
		    })
		    .setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {          
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   
                }
            }) 
		    .setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {          
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Builds two strings in list order: values each followed by ';' for the
                    	// upload and names each followed by ',' for display. For example, checked
                    	// values x and y give tag_text "x;y;".
                    	StringBuffer buf = new StringBuffer();
                    	StringBuffer showBuf = new StringBuffer();
                    	for(int i=0;i<tags.size();i++){
                    		DalvonixTags at = tags.get(i);
                    		if(at.isCheck()){
                    			buf.append(at.getValue());
                    			buf.append(";");
                    			showBuf.append(at.getTag());
                    			showBuf.append(",");
                    		}
                    	}
                    	tag_text = buf.toString();
                    	upload_tags.setText(showBuf.toString());
                    }
                }).create();
    		break;
    	case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
    		break;
    	}
    	
    	return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
        // A cancelled pick leaves the previous image as it was.
        if (resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            if (requestCode == ACTIVITY_GET_IMAGE){
                try {
                    Uri originalUri = data.getData();
                    result = resolver.openInputStream(originalUri);
                    // Returns null for data that is not a decodable image, which leads to the
                    // CHOOSE_PIC dialog.
                    bm = BitmapFactory.decodeStream(result);
                    if(bm == null){
                    	showDialog(CHOOSE_PIC);
                    	return;
                    }
                    float h = bm.getHeight();
                    float w = bm.getWidth();
                    // Rejected only when both sides are small: 600x400 fails here, while 600x800
                    // passes this test and then fails the ratio check at 0.75.
                    if(w < 640 && h < 480){
                    	bm.recycle();
                    	showDialog(CHOOSE_PIC);
                    }else{
                    	// The ratios are compared as exact floats. 1024x768 gives 1024f/768f, the
                    	// same float as (float)4/3, and passes; 1280x800 gives 1.6 and is
                    	// rejected.
                    	float scale = w/h;
                    	AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
                    	// only a few fixed aspect ratios are accepted
	                    if(scale != (float)4/3 && scale != 1.2f && scale != 1.1241218f){
	                    	bm.recycle();
	                    	showDialog(CHOOSE_PIC);
	                    }else{
	                    	img1.setImageBitmap(bm);
	                    }
                    }
                } catch (IOException e) {
                    // A URI that cannot be opened only prints to stdout; no dialog appears and bm
                    // is unchanged.
                    System.out.println(e.getMessage());
                }
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order and stop at the first failure: empty email, no confirmed tags,
			// an email failing Regex.checkEmail, then a missing image, which reopens the picker
			// instead of showing a message.
			if(StringUtil.isNull(emailtext)){
				 DalvonixTools.tolMessage(this, R.string.email_error);
			}else if(StringUtil.isNull(tag_text)){
				 DalvonixTools.tolMessage(this, R.string.tags_error);
			}else if(!Regex.checkEmail(emailtext, 5)){
				 DalvonixTools.tolMessage(this, R.string.email_error);
			}else if(bm == null){
				openAlbum();
			}else{
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				new UploadTask().execute(emailtext,description,source,tag_text);
			}
			break;
		case R.id.upload_tags:
			// The adapter exists only after TagsTask has parsed the list, so taps before that do
			// nothing.
			if(tagsAdapter != null){
				showDialog(SHOW_TAGS);
			}
			break;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row and inflates a new one only when none is offered.
			if(convertView == null){
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView)convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox)convertView.findViewById(R.id.tags_check);
			// The checkbox is made non-clickable and non-focusable so row taps reach the dialog's
			// item listener, which owns the check state; the box only mirrors isCheck.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			
			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}
		
	}
	
	class UploadTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "https://pics.wallpaper-host.example/uploadimg2.php";
			// The arguments follow the execute call in onClick: email, description, source,
			// tag_text.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
		}

		@Override
		protected void onPostExecute(String result) {
			// The entered email is saved whether or not the upload succeeded.
			DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
			if(uploadDialog != null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// A null or empty reply counts as failure; any other reply is shown as it is in a
			// dialog.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				AWLog.i(result);
				new AlertDialog.Builder(UploadActivity.this)
				.setMessage(result)
				.show();
			}
		}
	}
    
	private class TagsTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.wallpaper-host.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// When the request fails no adapter is created, so the tags dialog can never open.
			if(result == null){
				return null;
			}
			try {
				JSONArray ja = new JSONArray(result);
				for(int i = 0;i<ja.length();i++){
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				
				// Tells the UI thread to create the adapter once every entry is parsed. A
				// JSONException earlier skips this step and leaves entries in tags with no
				// adapter.
				publishProgress(0);
				
				for(DalvonixTags aTags:tags){
					// Each tag's icon is fetched from its cover URL as rewritten by reDoUrl with
					// "s48". A null bitmap leaves that row without an icon and sends no refresh.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
					if(bitmap!=null){
						aTags.setBitmap(bitmap);
						publishProgress(1);
					}
				}
			}  catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Code 0 creates the adapter and code 1 refreshes it. Both run on the UI thread, and
			// within a run every 1 is published after the single 0.
			switch(values[0]){
			case 0:
				UploadActivity.this.tagsAdapter = new TagsAdapter();
				break;
			case 1:
				UploadActivity.this.tagsAdapter.notifyDataSetChanged();
				break;
			}
		}
		
	}
}
