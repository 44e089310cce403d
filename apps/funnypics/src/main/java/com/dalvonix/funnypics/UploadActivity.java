/*
 * Lets the user pick an image, checks its size and aspect ratio, lets them choose up to three
 * server-supplied tags, and uploads the image with an email, description and source URL. onCreate
 * opens the system picker and starts TagsTask at the same time. onActivityResult decodes the
 * chosen image into the field bm, which UploadTask later reads on its background thread. TagsTask
 * fills the shared tags list and then creates tagsAdapter, and the tag dialog can only open once
 * that adapter exists. Confirming that dialog sets tag_text, which the upload button requires
 * along with a valid email and a decoded bitmap.
 */
package com.dalvonix.funnypics;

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

import com.dalvonix.funnypics.data.DalvonixTags;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DalvonixTools;
import com.dalvonix.funnypics.util.HttpUtils;
import com.dalvonix.funnypics.util.Regex;
import com.dalvonix.funnypics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
	public static final int ACTIVITY_GET_IMAGE = 0;
    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
    DalvonixApp app;
    AutoCompleteTextView email; 
    ImageView img1;
    EditText upload_desc;
    EditText upload_source_url;
    TextView upload_tags;
    
    InputStream result = null;
    
    TagsAdapter tagsAdapter;
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Holds the checked tag values joined by semicolons, set only when the tag dialog is
	 * confirmed. It stays empty until then, which blocks uploading.
	 */
	String tag_text = "";
	/**
	 * These are dialog ids for showDialog, matched in onCreateDialog, and are separate from the
	 * activity request code above.
	 */
	private final int CHOOSE_PIC = 0x1;
    private final int SHOW_TAGS = 0x2;
    private final int UPLOAD_PIC = 0x3;
    
	/**
	 * Kept in a field so UploadTask can dismiss the progress dialog after the upload.
	 */
	ProgressDialog uploadDialog;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        app=(DalvonixApp)this.getApplication();
        DalvonixTools.loadSetting(this);

        img1=(ImageView)findViewById(R.id.img1);
        
        this.findViewById(R.id.dirctory).setOnClickListener(this);
        this.findViewById(R.id.upload_pic).setOnClickListener(this);
        
        email = (AutoCompleteTextView) findViewById(R.id.email);
        upload_desc = (EditText) findViewById(R.id.upload_desc);
        upload_source_url = (EditText) findViewById(R.id.upload_source_url);
        upload_tags = (TextView) findViewById(R.id.upload_tags);
        upload_tags.setOnClickListener(this);
        
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(UploadActivity.this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
    	email.setAdapter(adapter);
    	email.setText("");
    	
        // The picker opens as soon as the screen is created, before the user touches anything.
        openAlbum();
        
        // The argument is ignored by doInBackground, and tags load while the user is still picking
        // an image.
        new TagsTask().execute("");        
    }
    
    private void openAlbum(){
    	//Start android default photo selector, get result after returned data here.
    	Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(MIME_TYPE_IMAGE_JPEG);
        startActivityForResult(i, ACTIVITY_GET_IMAGE);
    }
    
    /**
     * The Activity caches each dialog after its first creation, so this builder runs only once per
     * id unless it returns null.
     */
    @Override
    protected Dialog onCreateDialog (int id){
    	// Stays null for an unknown id.
    	Dialog d=null;
    	switch (id) {
		// Shown when the image can't be decoded or fails the size or ratio checks. The button
		// labelled alert_cancel closes the activity, and the one labelled alert_ok reopens the
		// picker.
		case CHOOSE_PIC:
	    	d=new AlertDialog.Builder(this)
			.setMessage(R.string.pic_size_error)
			.setPositiveButton(R.string.alert_cancel,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					UploadActivity.this.finish();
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
			d=new AlertDialog.Builder(this)
			.setTitle(R.string.tags_title)
			.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					DalvonixTags at=tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}
					else{
						// Checking is allowed only while fewer than three tags are checked. For
						// example, with three checked, a fourth tap shows a toast and changes
						// nothing, but unchecking is always allowed.
						int tag_size=0;
						for(DalvonixTags aTags:tags){
							if(aTags.isCheck()){
								tag_size+=1;
							}
						}
						if(tag_size>=3){
							DalvonixTools.tolMessage(UploadActivity.this,getString(R.string.tags_choose_more));
						}
						else{
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			})
			.setPositiveButton(R.string.alert_cancel,new DialogInterface.OnClickListener(){
				// Closing with this button leaves tag_text and the label unchanged, while any
				// flags toggled in the list stay toggled.
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// For example, checked tags with values a and b and names A and B give
					// tag_text "a;b;" and the label "A,B,", each ending in a separator.
					StringBuffer sendText = new StringBuffer();   
					StringBuffer showText = new StringBuffer();
					for(int i=0;i<tags.size();i++){
						DalvonixTags aTags = tags.get(i);
						if(aTags.isCheck()){
							sendText.append(aTags.getValue()).append(";");
							showText.append(aTags.getTag()).append(",");
						}
					}
					tag_text=sendText.toString();
					upload_tags.setText(showText.toString());
				}
			}).create();

			break;
		case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			// Back can close this dialog while the upload keeps running, which is why
			// onPostExecute checks isShowing before dismissing.
			uploadDialog.setCancelable(true);
			d=uploadDialog;

			break;

		default:
			break;
		}
    	return d;
    }
    
    Bitmap bm=null;
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // A cancelled picker returns here and leaves the earlier bm and preview as they were.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        final ContentResolver cr = getContentResolver();
        if (requestCode == ACTIVITY_GET_IMAGE) {
            try{
            	Uri originalUri = intent.getData();        //获得图片的uri
            	result = cr.openInputStream(originalUri);
            	bm = BitmapFactory.decodeStream(result);   //显得到bitmap图片
            	// decodeStream yields null for data it can't decode as an image.
            	if (bm == null) {
            		showDialog(CHOOSE_PIC);
            		return;
            	}
            	float h = bm.getHeight();
            	float w = bm.getWidth();
            	// The image is rejected only when both sides are small. For example, 600x800
            	// passes because its height is at least 480.
            	if(w<640 && h<480){
            		bm.recycle();
            		showDialog(CHOOSE_PIC);
            		return;
            	}
            	// The ratio must match exactly. For example, 640x480 gives 1.3333334, equal to
            	// 4f/3, and 600x500 gives 1.2, while 1920x1080 gives about 1.78 and is rejected.
            	float scale = w/h;
            	AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
            	// only a few fixed aspect ratios are accepted
            	if(scale == 4f/3 || scale == 1.2f || scale == 1.1241218f){
            		img1.setImageBitmap(bm);
            	}
            	else{
            		bm.recycle();
            		showDialog(CHOOSE_PIC);
            	}
            }catch(IOException e){
               // A failed read is only printed, and no dialog is shown.
               System.out.println(e.getMessage());
            }
        }
    }

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			openAlbum();
			break;
		case R.id.upload_tags:
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		case R.id.upload_pic:
			// The checks run in this order: empty email, no confirmed tags, email failing
			// Regex.checkEmail, then a missing image. Each failure stops at its toast.
			String emailtext=email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
			}
			else if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
			}
			else if(!Regex.checkEmail(emailtext,5)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
			}
			else{
				// If no image was accepted yet, the picker reopens instead of uploading.
				if(bm==null)
					openAlbum();
				else{
					String description=upload_desc.getText().toString();
					String source = upload_source_url.getText().toString();
					// The argument order must match params[0] to params[3] in
					// UploadTask.doInBackground.
					new UploadTask().execute(emailtext, description, source, tag_text);
				}
			}
			break;
		}
	}
    
    /**
     * Reads the activity's shared tags list directly, so it must only be created after TagsTask
     * has filled that list.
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
    		if (convertView == null){
    			convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
    		}
    		ImageView child_icon = (ImageView)convertView.findViewById(R.id.tags_icon);
    		TextView child_text = (TextView)convertView.findViewById(R.id.tags_text);
    		CheckBox tags_check = (CheckBox)convertView.findViewById(R.id.tags_check);
    		// The checkbox ignores taps so they reach the dialog's item listener, and it only
    		// mirrors the tag's isCheck flag.
    		tags_check.setClickable(false);
    		tags_check.setFocusable(false);
    		DalvonixTags tag=tags.get(position);
    		child_icon.setImageBitmap(tag.getBitmap());
    		child_text.setText(tag.getTag());
    		tags_check.setChecked(tag.isCheck());

    		return convertView;
    	}

    }
	private class TagsTask extends AsyncTask<String, Integer, Integer>{
		
		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// A failed request leaves tags empty and tagsAdapter null, so tapping the tag label
			// does nothing.
			if (result == null) {
				return null;
			}
			try {
				JSONArray ja = new JSONArray(result);
				for(int i=0;i<ja.length();i++){
					DalvonixTags dalvonixTags=new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Progress 0 creates the adapter on the UI thread, only after every parsed entry
				// is in tags.
				publishProgress(0);
				for(DalvonixTags aTags:tags){
					// Cover icons load one at a time, and each one that loads sends progress 1 so
					// the rows redraw.
					Bitmap bm = DalvonixTools.cacheCategoryImage(UploadActivity.this,StringUtil.reDoUrl(aTags.getCover(),"s48"));
					if(bm!=null){
						aTags.setBitmap(bm);
						publishProgress(1);
					}
				}
			} catch (JSONException e) {
					// A parse error before publishProgress(0) keeps the entries already added but
					// never creates the adapter, so the tag dialog stays unavailable.
					e.printStackTrace();
			}
			
			return null;
		}	
		@Override
		protected void onProgressUpdate(Integer...progress) {
			switch (progress[0]) {
				case 0:
					tagsAdapter=new TagsAdapter();
					break;
				case 1:
					tagsAdapter.notifyDataSetChanged();
					break;
			}
		}
	}
	
	class UploadTask extends AsyncTask<String, String, String>{
	    @Override
	    protected void onPreExecute() {
	    	UploadActivity.this.showDialog(UPLOAD_PIC);
	    }
	    
    	@Override
	    protected String doInBackground(String... params) {
			String url = "https://pics.example/uploadimg2.php";
			// Reads the bm field chosen in onActivityResult from this background thread.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
    	}
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Saves the current email text whether or not the upload worked.
	    	DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
	    	if(uploadDialog!=null && uploadDialog.isShowing()){
	    		uploadDialog.dismiss();
	    	}
    		
	    	// An empty reply, as judged by StringUtil.isNull, shows an error toast. Otherwise the
	    	// server's reply text is shown as it is in a dialog.
	    	if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, UploadActivity.this.getString(R.string.uploaderr));
	    	}
	    	else{
    			AWLog.i(result);
    			new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
	    	}
	    }
	}
}
