/*
 * Lets the user pick an image from the device, check its size and aspect ratio, choose up to three
 * tags fetched from a server, and upload the picture with an email, description and source URL.
 * onCreate opens the image picker at once and starts TagsTask. onActivityResult decodes the pick
 * into bm or shows the CHOOSE_PIC dialog. The tag dialog writes tag_text, and the upload button
 * checks the inputs and runs UploadTask on bm. The tags list is shared by TagsTask, TagsAdapter
 * and the tag dialog, and tagsAdapter stays null until TagsTask has parsed that list, which keeps
 * the tag dialog closed until then.
 */
package com.dalvonix.lovequoteswallpapers;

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

import com.dalvonix.lovequoteswallpapers.data.DalvonixTags;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DalvonixTools;
import com.dalvonix.lovequoteswallpapers.util.HttpUtils;
import com.dalvonix.lovequoteswallpapers.util.Regex;
import com.dalvonix.lovequoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
    public static final int ACTIVITY_GET_IMAGE = 0;
    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
    DalvonixApp app;
    AutoCompleteTextView email;
    ImageView img1;
    TagsAdapter tagsAdapter;
    ProgressDialog uploadDialog;
    EditText upload_desc;
    EditText upload_source_url;
    TextView upload_tags;
    /**
     * Holds the stream opened for the most recent pick; onActivityResult replaces it on every
     * accepted result.
     */
    InputStream result = null;
    /**
     * Filled by TagsTask in server order; a tag's index here is the position the dialog and
     * adapter use for it.
     */
    ArrayList<DalvonixTags> tags = new ArrayList<>();
    /**
     * Server tag values of the confirmed selection, each followed by ";"; it stays empty until the
     * user confirms at least one tag, which blocks the upload.
     */
    String tag_text = "";
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private final int CHOOSE_PIC = 1;
    private final int SHOW_TAGS = 2;
    private final int UPLOAD_PIC = 3;
    /**
     * The accepted picture, or null when nothing was picked or the pick was rejected; UploadTask
     * reads it from the background thread.
     */
    Bitmap bm = null;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        this.app = (DalvonixApp) getApplication();
        // Settings load before the email field gets its suggestion list, which comes from
        // DalvonixTools.upload_users.
        DalvonixTools.loadSetting(this);
        this.img1 = (ImageView) findViewById(R.id.img1);
        findViewById(R.id.dirctory).setOnClickListener(this);
        findViewById(R.id.upload_pic).setOnClickListener(this);
        this.email = (AutoCompleteTextView) findViewById(R.id.email);
        this.upload_desc = (EditText) findViewById(R.id.upload_desc);
        this.upload_source_url = (EditText) findViewById(R.id.upload_source_url);
        this.upload_tags = (TextView) findViewById(R.id.upload_tags);
        this.upload_tags.setOnClickListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
        this.email.setAdapter(adapter);
        this.email.setText("");
        // The picker opens right away, so the screen starts by asking for a picture; the tag fetch
        // runs at the same time.
        openAlbum();
        new TagsTask().execute("");
    }

    private void openAlbum() {
        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
        getImage.addCategory(Intent.CATEGORY_OPENABLE);
        getImage.setType(MIME_TYPE_IMAGE_JPEG);
        startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
    }

    @Override // android.app.Activity
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            // The positive button is labelled cancel and closes the whole screen; the negative
            // button is labelled ok and reopens the picker for another try.
            case CHOOSE_PIC:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog2, int which) {
                        UploadActivity.this.finish();
                    }
                }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog2, int which) {
                        UploadActivity.this.openAlbum();
                    }
                }).create();
                break;
            case SHOW_TAGS:
                // A turned screen restores this dialog before the tags arrive.
                if (this.tagsAdapter == null) {
                    return null;
                }
                // No item is preselected (-1); each tap toggles one tag and refreshes the list
                // instead of closing the dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(this.tagsAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog2, int which) {
                        DalvonixTags at = UploadActivity.this.tags.get(which);
                        if (at.isCheck()) {
                            at.setCheck(false);
                            UploadActivity.this.tagsAdapter.notifyDataSetChanged();
                            return;
                        }
                        // at most three tags may be selected
                        int count = 0;
                        Iterator<DalvonixTags> it = UploadActivity.this.tags.iterator();
                        while (it.hasNext()) {
                            DalvonixTags aTags = it.next();
                            if (aTags.isCheck()) {
                                count++;
                            }
                        }
                        if (count >= 3) {
                            DalvonixTools.tolMessage(UploadActivity.this, UploadActivity.this.getString(R.string.tags_choose_more));
                            return;
                        }
                        at.setCheck(true);
                        UploadActivity.this.tagsAdapter.notifyDataSetChanged();
                    }
                }).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog2, int which) {
                    }
                }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog2, int which) {
                        StringBuffer sendText = new StringBuffer();
                        StringBuffer showText = new StringBuffer();
                        // Builds two strings in list order; for checked tags with values "a" and
                        // "b" and names "X" and "Y", tag_text becomes "a;b;" and the label shows
                        // "X,Y,", each with a trailing separator.
                        for (int i = 0; i < UploadActivity.this.tags.size(); i++) {
                            DalvonixTags aTags = UploadActivity.this.tags.get(i);
                            if (aTags.isCheck()) {
                                sendText.append(aTags.getValue());
                                sendText.append(";");
                                showText.append(aTags.getTag());
                                showText.append(",");
                            }
                        }
                        UploadActivity.this.tag_text = sendText.toString();
                        UploadActivity.this.upload_tags.setText(showText.toString());
                    }
                }).create();
                break;
            case UPLOAD_PIC:
                this.uploadDialog = new ProgressDialog(this);
                this.uploadDialog.setMessage(getString(R.string.uploading));
                this.uploadDialog.setIndeterminate(true);
                // Cancelling only closes this dialog; the UploadTask keeps running and its result
                // is still handled.
                this.uploadDialog.setCancelable(true);
                dialog = this.uploadDialog;
                break;
        }
        return dialog;
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns another result code, so nothing changes and any earlier bm
        // stays.
        if (resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            if (requestCode == ACTIVITY_GET_IMAGE) {
                try {
                    Uri originalUri = data.getData();
                    this.result = resolver.openInputStream(originalUri);
                    this.bm = BitmapFactory.decodeStream(this.result);
                    // A null bitmap means the chosen content could not be decoded as an image.
                    if (this.bm == null) {
                        showDialog(CHOOSE_PIC);
                        return;
                    }
                    float h = this.bm.getHeight();
                    float w = this.bm.getWidth();
                    // Rejects only when both sides are small, e.g. 600x400; a 600x900 picture
                    // passes this check and goes on to the ratio test.
                    if (w < 640.0f && h < 480.0f) {
                        this.bm.recycle();
                        this.bm = null;
                        showDialog(CHOOSE_PIC);
                    } else {
                        // only 4:3, 6:5 and 960:854 pictures are accepted
                        float scale = w / h;
                        AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
                        // Exact float comparison, so only a quotient equal to one of these
                        // constants passes: 1024x768 gives 1.3333334 and is shown, while 1366x768
                        // gives about 1.78 and is rejected.
                        if (scale == 1.3333334f || scale == 1.2f || scale == 1.1241218f) {
                            this.img1.setImageBitmap(this.bm);
                        } else {
                            // Rejected bitmaps are recycled and bm is cleared so the upload button
                            // cannot send them.
                            this.bm.recycle();
                            this.bm = null;
                            showDialog(CHOOSE_PIC);
                        }
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dirctory:
                openAlbum();
                return;
            case R.id.upload_pic:
                // Checks run in this order: empty email, no tags confirmed, email pattern, then
                // picture; the first failure shows its message and stops.
                String emailtext = this.email.getText().toString();
                if (StringUtil.isNull(emailtext)) {
                    DalvonixTools.tolMessage(this, R.string.email_error);
                    return;
                }
                if (StringUtil.isNull(this.tag_text)) {
                    DalvonixTools.tolMessage(this, R.string.tags_error);
                    return;
                }
                if (!Regex.checkEmail(emailtext, 5)) {
                    DalvonixTools.tolMessage(this, R.string.email_error);
                    return;
                }
                // With all fields valid but no accepted picture, the picker opens again instead of
                // uploading.
                if (this.bm != null) {
                    String description = this.upload_desc.getText().toString();
                    String source = this.upload_source_url.getText().toString();
                    UploadTask uploadTask = new UploadTask();
                    // The order email, description, source, tags must match the argument order in
                    // doInBackground.
                    String[] params = new String[4];
                    params[0] = emailtext;
                    params[1] = description;
                    params[2] = source;
                    params[3] = this.tag_text;
                    uploadTask.execute(params);
                    return;
                }
                openAlbum();
                return;
            case R.id.upload_tags:
                // While tags are still loading or the fetch failed, taps on the tag field do
                // nothing.
                if (this.tagsAdapter != null) {
                    showDialog(SHOW_TAGS);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Shows the progress dialog, uploads bm with the four fields off the UI thread, then reports
     * the server's reply.
     */
    class UploadTask extends AsyncTask<String, String, String> {
        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            UploadActivity.this.showDialog(UPLOAD_PIC);
        }

        @Override // android.os.AsyncTask
        protected String doInBackground(String... params) {
            String url = "https://pics.vendor.example/uploadimg2.php";
            return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], UploadActivity.this.bm);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(String result) {
            // The entered email is saved whether or not the upload succeeded.
            DalvonixTools.updateSetting(UploadActivity.this, UploadActivity.this.email.getText().toString());
            if (UploadActivity.this.uploadDialog != null && UploadActivity.this.uploadDialog.isShowing()) {
                UploadActivity.this.uploadDialog.dismiss();
            }
            // Any non-empty reply is shown as it stands in an alert; a null or empty reply is
            // treated as a failed upload.
            if (!StringUtil.isNull(result)) {
                AWLog.i(result);
                new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
                return;
            }
            DalvonixTools.tolMessage(UploadActivity.this, UploadActivity.this.getString(R.string.uploaderr));
        }
    }

    /**
     * Reads the shared tags list directly, so notifyDataSetChanged is enough to show new checks or
     * newly loaded icons.
     */
    class TagsAdapter extends BaseAdapter {
        @Override // android.widget.Adapter
        public int getCount() {
            return UploadActivity.this.tags.size();
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return UploadActivity.this.tags.get(position);
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            return position;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
            }
            ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
            TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
            CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
            // The checkbox is neither clickable nor focusable so taps reach the dialog's item
            // listener, which owns the checked state.
            tags_check.setClickable(false);
            tags_check.setFocusable(false);
            DalvonixTags tag = UploadActivity.this.tags.get(position);
            child_icon.setImageBitmap(tag.getBitmap());
            child_text.setText(tag.getTag());
            tags_check.setChecked(tag.isCheck());
            return convertView;
        }
    }

    /**
     * Fetches the tag list as a JSON array of objects with "tag", "value" and "cover", then loads
     * a small cover icon for each tag.
     */
    private class TagsTask extends AsyncTask<String, Integer, Integer> {
        @Override // android.os.AsyncTask
        protected Integer doInBackground(String... params) {
            JSONObject jb;
            String url = "http://pics.vendor.example/tags";
            String result = HttpUtils.requestXML(url);
            AWLog.i("tags result:" + result);
            // On a failed request the adapter is never created, so the tag dialog can't open and
            // uploads stay blocked by the empty tag_text.
            if (result == null) {
                return null;
            }
            try {
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); i++) {
                    DalvonixTags dalvonixTags = new DalvonixTags();
                    jb = ja.getJSONObject(i);
                    dalvonixTags.setTag(jb.getString("tag"));
                    dalvonixTags.setValue(jb.getString("value"));
                    dalvonixTags.setCover(jb.getString("cover"));
                    UploadActivity.this.tags.add(dalvonixTags);
                }
                // The adapter is created on the UI thread as soon as the names are parsed, so the
                // dialog can open before any icon has loaded.
                publishProgress(0);
                Iterator<DalvonixTags> it = UploadActivity.this.tags.iterator();
                while (it.hasNext()) {
                    DalvonixTags aTags = it.next();
                    // The cover URL is rewritten with "s48" before caching; each icon that loads
                    // triggers a refresh, and a tag whose icon fails keeps a null bitmap.
                    String coverurl = StringUtil.reDoUrl(aTags.getCover(), "s48");
                    Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, coverurl);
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

        @Override // android.os.AsyncTask
        protected void onProgressUpdate(Integer... values) {
            // Code 0 means the tag names are ready and code 1 means one more icon loaded; both run
            // on the UI thread, where the adapter is touched.
            switch (values[0].intValue()) {
                case 0:
                    UploadActivity.this.tagsAdapter = new TagsAdapter();
                    return;
                case 1:
                    UploadActivity.this.tagsAdapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
    }
}
