/*
 * Lets the user pick an image, choose up to three tags and send both with an email address,
 * description and source link to an upload endpoint. onCreate opens the system image picker and
 * starts TagsTask at once. onActivityResult decodes and size-checks the picked image into bm, and
 * TagsTask fills the shared tags list and then creates tagsAdapter on the UI thread. The tags
 * dialog turns the checked tags into tag_text. onClick checks the inputs in order before
 * UploadTask sends bm and the four strings, then reports the server's reply.
 */
package com.dalvonix.michaeljacksonwallpapers;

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

import com.dalvonix.michaeljacksonwallpapers.data.DalvonixTags;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;
import com.dalvonix.michaeljacksonwallpapers.util.HttpUtils;
import com.dalvonix.michaeljacksonwallpapers.util.Regex;
import com.dalvonix.michaeljacksonwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
    /**
     * This is the request code passed by openAlbum and checked in onActivityResult.
     */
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
     * Holds the stream opened for the last picked image; BitmapFactory reads it to build bm.
     */
    InputStream result = null;
    /**
     * Filled on the TagsTask background thread and read by the adapter and the dialog listeners on
     * the UI thread; list positions match adapter positions and dialog item indices.
     */
    ArrayList<DalvonixTags> tags = new ArrayList<>();
    /**
     * Set only by the tags dialog's alert_ok button; stays empty until then, which blocks the
     * upload.
     */
    String tag_text = "";
    /**
     * These are the dialog ids that showDialog and onCreateDialog use.
     */
    private final int CHOOSE_PIC = 1;
    private final int SHOW_TAGS = 2;
    private final int UPLOAD_PIC = 3;
    /**
     * Set by onActivityResult and read by onClick and UploadTask; null until a picked image
     * decodes.
     */
    Bitmap bm = null;

    @Override // android.app.Activity
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.upload);
        this.app = (DalvonixApp) getApplication();
        DalvonixTools.loadSetting(this);
        this.img1 = (ImageView) findViewById(R.id.img1);
        findViewById(R.id.dirctory).setOnClickListener(this);
        findViewById(R.id.upload_pic).setOnClickListener(this);
        this.email = (AutoCompleteTextView) findViewById(R.id.email);
        this.upload_desc = (EditText) findViewById(R.id.upload_desc);
        this.upload_source_url = (EditText) findViewById(R.id.upload_source_url);
        this.upload_tags = (TextView) findViewById(R.id.upload_tags);
        this.upload_tags.setOnClickListener(this);
        // Address suggestions come from DalvonixTools.upload_users. After every upload, whatever
        // the result, the typed address is passed to updateSetting.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
        this.email.setAdapter(adapter);
        this.email.setText("");
        // The picker opens before any tags are loaded, so the image and the tags are fetched at
        // the same time.
        openAlbum();
        new TagsTask().execute("");
    }

    /**
     * The result comes back to onActivityResult with requestCode ACTIVITY_GET_IMAGE.
     */
    private void openAlbum() {
        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
        getImage.addCategory(Intent.CATEGORY_OPENABLE);
        getImage.setType(MIME_TYPE_IMAGE_JPEG);
        startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
    }

    @Override // android.app.Activity
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Shown when the picked image cannot be decoded or fails the size or ratio check. The
            // button labelled alert_cancel closes the activity, and the one labelled alert_ok
            // reopens the picker.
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
                // showDialog caches this dialog after its first build, so it keeps whatever
                // tagsAdapter existed then. TagsTask creates the adapter only once the tag list
                // has been parsed.
                // A turned screen restores this dialog before the tags arrive.
                if (this.tagsAdapter == null) {
                    return null;
                }
                // No item starts selected (-1). Each tap runs the toggle below rather than a plain
                // single choice, so several rows can end up checked.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(this.tagsAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog2, int which) {
                        DalvonixTags at = UploadActivity.this.tags.get(which);
                        if (at.isCheck()) {
                            at.setCheck(false);
                            UploadActivity.this.tagsAdapter.notifyDataSetChanged();
                            return;
                        }
                        // at most three tags may be checked
                        int count = 0;
                        Iterator<DalvonixTags> iterator = UploadActivity.this.tags.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().isCheck()) {
                                count++;
                            }
                        }
                        // With three tags already checked, tapping a fourth only shows
                        // tags_choose_more. Tapping one of the three returns earlier and unchecks
                        // it.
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
                        // Builds two strings in list order, each with a trailing separator. Tags
                        // t1 and t2 with values v1 and v2 give tag_text "v1;v2;" and the label
                        // "t1,t2,". With none checked, tag_text becomes "" and the upload is
                        // refused again.
                        StringBuffer sendText = new StringBuffer();
                        StringBuffer showText = new StringBuffer();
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
                // Kept in uploadDialog so UploadTask.onPostExecute can dismiss it. Because it is
                // cancelable, the user can hide it while the upload keeps running.
                this.uploadDialog = new ProgressDialog(this);
                this.uploadDialog.setMessage(getString(R.string.uploading));
                this.uploadDialog.setIndeterminate(true);
                this.uploadDialog.setCancelable(true);
                dialog = this.uploadDialog;
                break;
        }
        return dialog;
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the picker is cancelled, the previous bitmap and preview are kept.
        if (resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            switch (requestCode) {
                case ACTIVITY_GET_IMAGE:
                    try {
                        // Any non-OK result skips this whole block. An IOException is only
                        // printed, leaving bm as it was.
                        Uri originalUri = data.getData();
                        this.result = resolver.openInputStream(originalUri);
                        this.bm = BitmapFactory.decodeStream(this.result);
                        if (this.bm == null) {
                            showDialog(CHOOSE_PIC);
                            return;
                        }
                        // An image is kept only if its width is at least 640 or its height is at
                        // least 480, and its width/height ratio equals one of three exact float
                        // values. For example, 600x400 fails the size test, and 1000x500 gives
                        // 2.0, which matches none of them. Either way the bitmap is recycled and
                        // CHOOSE_PIC is shown.
                        float h = this.bm.getHeight();
                        float w = this.bm.getWidth();
                        if (w >= 640.0f || h >= 480.0f) {
                            float scale = w / h;
                            AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
                            // only the supported aspect ratios are accepted
                            if (scale != 1.3333334f && scale != 1.2f && scale != 1.1241218f) {
                                this.bm.recycle();
                                showDialog(CHOOSE_PIC);
                                break;
                            } else {
                                // Only an accepted image reaches the preview; rejected ones leave
                                // the old preview in place.
                                this.img1.setImageBitmap(this.bm);
                                break;
                            }
                        } else {
                            this.bm.recycle();
                            showDialog(CHOOSE_PIC);
                            break;
                        }
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                        break;
                    }
            }
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_tags:
                if (this.tagsAdapter != null) {
                    showDialog(SHOW_TAGS);
                }
                return;
            case R.id.dirctory:
                openAlbum();
                return;
            case R.id.upload_pic:
                // The checks run in this order: a null or empty address, then empty tag_text, then
                // Regex.checkEmail, then a missing bitmap. The first one that fails stops the
                // upload.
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
                } else if (this.bm == null) {
                    openAlbum();
                    return;
                } else {
                    // The order of the arguments must match params[0] to params[3] in
                    // UploadTask.doInBackground: email, description, source url, tags.
                    new UploadTask().execute(emailtext, this.upload_desc.getText().toString(), this.upload_source_url.getText().toString(), this.tag_text);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Serves rows straight from the shared tags list, so changes to a tag's check state or bitmap
     * show up only after notifyDataSetChanged.
     */
    class TagsAdapter extends BaseAdapter {
        TagsAdapter() {
        }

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
            // The row id is just the position, which is what the dialog's item listener uses as
            // its index into tags.
            return (long) position;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
            }
            ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
            TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
            CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
            // The checkbox only shows the state. Taps go to the list row, whose listener toggles
            // the tag and refreshes the adapter.
            tags_check.setClickable(false);
            tags_check.setFocusable(false);
            DalvonixTags tag = UploadActivity.this.tags.get(position);
            // A tag's bitmap stays null until TagsTask loads its cover, so early rows show no
            // icon.
            child_icon.setImageBitmap(tag.getBitmap());
            child_text.setText(tag.getTag());
            tags_check.setChecked(tag.isCheck());
            return convertView;
        }
    }

    /**
     * Runs one upload of bm with the strings passed to execute, showing a progress dialog while it
     * works.
     */
    class UploadTask extends AsyncTask<String, String, String> {
        UploadTask() {
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            // This goes through onCreateDialog's UPLOAD_PIC case, which stores the dialog in
            // uploadDialog for onPostExecute.
            UploadActivity.this.showDialog(UPLOAD_PIC);
        }

        @Override // android.os.AsyncTask
        protected String doInBackground(String... params) {
            return HttpUtils.uploadImage("https://images.example/uploadimg2.php", params[0], params[1], params[2], params[3], UploadActivity.this.bm);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(String result) {
            // Runs before the result is checked, so the address is passed on whether the upload
            // worked or not.
            DalvonixTools.updateSetting(UploadActivity.this, UploadActivity.this.email.getText().toString());
            if (UploadActivity.this.uploadDialog != null && UploadActivity.this.uploadDialog.isShowing()) {
                UploadActivity.this.uploadDialog.dismiss();
            }
            // A reply that StringUtil.isNull accepts is treated as failure and shown as uploaderr.
            // Any other reply is shown word for word in an alert.
            if (StringUtil.isNull(result)) {
                DalvonixTools.tolMessage(UploadActivity.this, UploadActivity.this.getString(R.string.uploaderr));
                return;
            }
            AWLog.i(result);
            new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
        }
    }

    /**
     * Loads the tag list in two stages. First it parses the JSON and signals 0, so the adapter is
     * created on the UI thread. Then it downloads each cover and signals 1 for every bitmap that
     * loads.
     */
    private class TagsTask extends AsyncTask<String, Integer, Integer> {
        TagsTask() {
        }

        @Override // android.os.AsyncTask
        protected Integer doInBackground(String... params) {
            // If this fails or the JSON cannot be parsed, progress 0 is never published.
            // tagsAdapter then stays null, the tags dialog never opens, tag_text stays empty, and
            // every upload attempt is stopped by tags_error.
            String result = HttpUtils.requestXML("http://images.example/tags");
            AWLog.i("tags result:" + result);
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
                    UploadActivity.this.tags.add(dalvonixTags);
                }
                // Published only after every entry has been added, so the adapter never sees a
                // list that is still being filled by this loop.
                publishProgress(0);
                Iterator<DalvonixTags> iterator = UploadActivity.this.tags.iterator();
                while (iterator.hasNext()) {
                    DalvonixTags aTags = iterator.next();
                    // Each cover URL goes through StringUtil.reDoUrl with "s48" before it is
                    // cached. Covers that fail to load are skipped and keep a null bitmap.
                    Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
                    if (bitmap != null) {
                        aTags.setBitmap(bitmap);
                        publishProgress(1);
                    }
                }
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override // android.os.AsyncTask
        protected void onProgressUpdate(Integer... status) {
            switch (status[0]) {
                case 0:
                    // This runs on the UI thread, after which onClick lets the tags dialog open.
                    // Case 1 can only follow case 0, so the adapter already exists when it is
                    // refreshed.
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
