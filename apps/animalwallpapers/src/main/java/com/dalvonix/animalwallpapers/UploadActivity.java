/*
 * Lets the user pick an image, checks its size and aspect ratio, pick up to three tags from a list
 * fetched from the server, and upload the image with an email, description and source link.
 * onCreate opens the image picker and starts TagsTask at the same time. TagsTask fills the shared
 * tags list and creates tagsAdapter, which the tag dialog needs before it can open. The accepted
 * picture is kept in bm and the chosen tag values in tag_text, and the upload button checks both
 * before UploadTask sends everything off the main thread. Dialogs are requested through showDialog
 * with the private ids and built in onCreateDialog.
 */
package com.dalvonix.animalwallpapers;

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

import com.dalvonix.animalwallpapers.data.DalvonixTags;
import com.dalvonix.animalwallpapers.util.AWLog;
import com.dalvonix.animalwallpapers.util.DalvonixTools;
import com.dalvonix.animalwallpapers.util.HttpUtils;
import com.dalvonix.animalwallpapers.util.Regex;
import com.dalvonix.animalwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener{
    
    
    /**
     * Request code given to startActivityForResult and matched in onActivityResult to recognise
     * the picker's reply.
     */
    public static final int ACTIVITY_GET_IMAGE = 0;

    /**
     * The wildcard value lets the picker offer any image type.
     */
    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";

    DalvonixApp app;
    AutoCompleteTextView email;
    EditText upload_desc;
    EditText upload_source_url;
    TextView upload_tags;
    ImageView img1;
    TagsAdapter tagsAdapter;
    InputStream result = null;
    /**
     * Filled by TagsTask on a background thread and read by the adapter and the tag dialog; each
     * entry's check flag records whether the user has selected it.
     */
    ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
    /**
     * Semicolon-joined values of the checked tags, set only when OK is pressed in the tag dialog;
     * while it is empty the upload button refuses to send.
     */
    String tag_text = "";
    /**
     * Dialog ids for showDialog and onCreateDialog.
     */
    private final int CHOOSE_PIC = 1,SHOW_TAGS = 2,UPLOAD_PIC = 3;
    ProgressDialog uploadDialog;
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
        // Offers the entries of DalvonixTools.upload_users as suggestions while the email is
        // typed.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(UploadActivity.this,
                android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
        email.setAdapter(adapter);
        email.setText("");
        // The picker opens at once, while the tag list is still loading in the background.
        openAlbum();
        new TagsTask().execute("");
    }

    /**
     * Starts the system content picker for openable images; the answer comes back in
     * onActivityResult under ACTIVITY_GET_IMAGE.
     */
    private void openAlbum() {
        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
        getImage.addCategory(Intent.CATEGORY_OPENABLE);
        getImage.setType(MIME_TYPE_IMAGE_JPEG);
        startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert = null;
        switch (id) {
            case CHOOSE_PIC:
                // Shown when the picked image cannot be decoded, is too small or has an unaccepted
                // ratio. The positive button (cancel label) closes the activity, the negative one
                // (OK label) reopens the picker.
                alert = new AlertDialog.Builder(this)
                        .setMessage(R.string.pic_size_error)
                        .setPositiveButton(R.string.alert_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UploadActivity.this.finish();
                                    }
                                })
                        .setNegativeButton(R.string.alert_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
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
                // The list draws from tagsAdapter, so each row's check mark follows the flag in
                // tags; the dialog object is reused by showDialog, and later changes appear
                // through notifyDataSetChanged.
                alert = new AlertDialog.Builder(this).setTitle(R.string.tags_title)
                        .setSingleChoiceItems(tagsAdapter, -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is used directly as an index into tags because the
                                        // adapter's positions are the list indices.
                                        DalvonixTags at = tags.get(which);
                                        if(at.isCheck()){
                                            at.setCheck(false);
                                            tagsAdapter.notifyDataSetChanged();
                                        }else{
                                            // at most three tags may be chosen
                                            int count = 0;
                                            for(DalvonixTags aTags : tags){
                                                if(aTags.isCheck()){
                                                    count++;
                                                }
                                            }
                                            // With three tags already checked, tapping a fourth
                                            // shows a message and changes nothing; unchecking one
                                            // first makes room.
                                            if(count >= 3){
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

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setNegativeButton(R.string.alert_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // For checked tags with values a and b and names A and B,
                                        // sendText becomes "a;b;" and showText "A,B,", each with a
                                        // trailing separator.
                                        StringBuffer sendText = new StringBuffer();
                                        StringBuffer showText = new StringBuffer();
                                        for(int i=0 ;i<tags.size();i++){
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
                // Cancelable means the back key closes the spinner; UploadTask keeps running and
                // its result still appears.
                uploadDialog = new ProgressDialog(this);  
                uploadDialog.setMessage(getString(R.string.uploading));  
                uploadDialog.setIndeterminate(true);  
                uploadDialog.setCancelable(true);  
                // Works because ProgressDialog is a subclass of AlertDialog.
                alert = uploadDialog;
                break;

            default:
                break;
        }
        return alert;
    }

    /**
     * The accepted picture, or null when none has been accepted; UploadTask reads it on its
     * background thread.
     */
    Bitmap bm = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the previous bm and preview in place.
        if (resultCode == RESULT_OK) {

            ContentResolver resolver = getContentResolver();
            if (requestCode == ACTIVITY_GET_IMAGE) {
                try {
                    Uri originalUri = data.getData(); // 获得图片的uri
                    result = resolver.openInputStream(originalUri);
                    // Decodes the image at full resolution, with no sampling options.
                    bm = BitmapFactory.decodeStream(result); // 显得到bitmap图片
                    if (bm == null) {
                        showDialog(CHOOSE_PIC);
                        return;
                    }
                    float h = bm.getHeight();
                    float w = bm.getWidth();
                    // Rejected only when both sides are small: 600x400 fails, but 600x800 passes
                    // because its height is not below 480.
                    if(w<640 && h<480){
                        bm.recycle();
                        bm = null;
                        showDialog(CHOOSE_PIC);
                        return;
                    }
                    // only a few aspect ratios are accepted
                    float scale = w/h;
                    AWLog.i("w:"+w+"h:"+h+"scale:"+scale);
                    if(scale == 4/3f ||scale == 6/5f || scale == 1.1241218f){
                        img1.setImageBitmap(bm);
                    }else{
                        bm.recycle();
                        bm = null;
                        showDialog(CHOOSE_PIC);
                    }
                } catch (IOException e) {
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
                // Checks run in order: empty email, no tags confirmed, bad email format, then no
                // image; the first failure stops the upload.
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
                // A missing image reopens the picker instead of showing a message.
                if(bm==null){
                    openAlbum();
                    return;
                }
                String description = upload_desc.getText().toString();
                String source = upload_source_url.getText().toString();
                // The argument order must match the indices read in UploadTask.doInBackground.
                new UploadTask().execute(emailtext,description,source,tag_text);
                break;
            case R.id.upload_tags:
                // A tap before the tag list has arrived does nothing.
                if (tagsAdapter != null) {
                    showDialog(SHOW_TAGS);
                }
                break;
        }
    }

    /**
     * Reads the shared tags list on every call, so it must be notified after flags or icons
     * change.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
            }
            ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
            TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
            CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
            // The checkbox takes no clicks or focus, so taps reach the dialog's item listener,
            // which toggles the flag; the box only mirrors it.
            tags_check.setClickable(false);
            tags_check.setFocusable(false);
            DalvonixTags tag = tags.get(position);
            // The bitmap is null until TagsTask has loaded this tag's cover; the later notify
            // redraws the row.
            child_icon.setImageBitmap(tag.getBitmap());
            child_text.setText(tag.getTag());
            tags_check.setChecked(tag.isCheck());
            return convertView;
        }
    }
    
    /**
     * Shows the spinner, uploads the fields and bm in the background, then reports the server's
     * reply.
     */
    class UploadTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            showDialog(UPLOAD_PIC);
        }

        @Override
        protected String doInBackground(String... arg0) {
            String url = "https://pics.wallpaper-service.example/uploadimg2.php";
            return HttpUtils.uploadImage(url,arg0[0],arg0[1],arg0[2],arg0[3],bm);
        }

        @Override
        protected void onPostExecute(String result) {
            // Saves the email whether or not the upload returned any text.
            DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
            if(uploadDialog!=null && uploadDialog.isShowing()){
                uploadDialog.dismiss();
            }
            // An empty or null reply gives an error toast; any other text is shown to the user as
            // a message.
            if(StringUtil.isNull(result)){
                DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
            }else{
                AWLog.i(result);
                new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
            }
        }
        
        
    }

    /**
     * Downloads the tag list as a JSON array, fills tags, signals the UI to create the adapter,
     * then loads each tag's icon.
     */
    private class TagsTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... arg0) {

            String url = "http://pics.wallpaper-service.example/tags";
            String result = HttpUtils.requestXML(url);
            AWLog.i("tags result:" + result);
            // With no response, tagsAdapter stays null, so the tag dialog never opens and tag_text
            // stays empty, which blocks uploading.
            if (result == null) {
                return null;
            }
            try {
                // Each element must have tag, value and cover keys; a missing key throws
                // JSONException, caught below, and publishProgress(0) is then never reached, so no
                // adapter is made.
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); i++) {
                    DalvonixTags dalvonixTags = new DalvonixTags();
                    JSONObject jb = ja.getJSONObject(i);
                    dalvonixTags.setTag(jb.getString("tag"));
                    dalvonixTags.setValue(jb.getString("value"));
                    dalvonixTags.setCover(jb.getString("cover"));
                    tags.add(dalvonixTags);
                }
                // 0 signals that the list is complete so the UI thread can create the adapter
                // before any icon refresh arrives.
                publishProgress(0);
                for (DalvonixTags aTags : tags) {
                    // The cover address is rewritten by StringUtil.reDoUrl before the image is
                    // fetched and cached.
                    Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this,
                            StringUtil.reDoUrl(aTags.getCover(), "s48"));
                    if (bitmap != null) {
                        aTags.setBitmap(bitmap);
                        // Sent once per loaded icon so the open list redraws as icons arrive.
                        publishProgress(1);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Updates run on the UI thread in the order published, so case 0 always creates the
            // adapter before a case 1 uses it.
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
