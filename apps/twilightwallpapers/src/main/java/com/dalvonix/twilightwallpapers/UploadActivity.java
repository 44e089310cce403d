/*
 * Lets the user pick an image from the device, check its size and aspect ratio, choose up to three
 * tags fetched from a server, and send it with an email, a description and a source link. onCreate
 * opens the image picker and starts TagsTask at once. onActivityResult decodes the picked image
 * into bm, and the tags dialog toggles check flags on the shared tags list. Confirming that dialog
 * turns the checked tags into tag_text, and onClick validates the form before UploadTask sends
 * everything with bm. The fields bm, tags, tagsAdapter and tag_text carry state between these
 * steps.
 */
package com.dalvonix.twilightwallpapers;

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

import com.dalvonix.twilightwallpapers.data.DalvonixTags;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DalvonixTools;
import com.dalvonix.twilightwallpapers.util.HttpUtils;
import com.dalvonix.twilightwallpapers.util.Regex;
import com.dalvonix.twilightwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传
 */

public class UploadActivity extends Activity implements View.OnClickListener {

    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
    /**
     * Request code for the picker; onActivityResult only handles results carrying it.
     */
    public static final int ACTIVITY_GET_IMAGE = 0;
    DalvonixApp app;
    ImageView img1;
    InputStream result = null;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private final int CHOOSE_PIC = 1;
    private final int SHOW_TAGS = 2;
    private final int UPLOAD_PIC = 3;
    AutoCompleteTextView email;
    EditText upload_desc, upload_source_url;
    TextView upload_tags;
    /**
     * The accepted bitmap, or null when none has passed the checks; an upload with null here
     * reopens the picker instead.
     */
    Bitmap bm = null;
    TagsAdapter tagsAdapter;
    ProgressDialog uploadDialog;
    /**
     * Filled by TagsTask on a background thread and read by the adapter and the tags dialog; each
     * tag's check flag is the current selection.
     */
    ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
    /**
     * Checked tag values, each followed by ';'. It stays empty until the tags dialog is confirmed,
     * and the upload is refused while StringUtil.isNull accepts it.
     */
    String tag_text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        app = (DalvonixApp) this.getApplication();
        DalvonixTools.loadSetting(UploadActivity.this);
        img1 = (ImageView) this.findViewById(R.id.img1);
        this.findViewById(R.id.dirctory).setOnClickListener(this);
        this.findViewById(R.id.upload_pic).setOnClickListener(this);
        email = (AutoCompleteTextView) findViewById(R.id.email);
        upload_desc = (EditText) findViewById(R.id.upload_desc);
        upload_source_url = (EditText) findViewById(R.id.upload_source_url);
        upload_tags = (TextView) findViewById(R.id.upload_tags);
        upload_tags.setOnClickListener(this);

        // Built after DalvonixTools.loadSetting has run, using DalvonixTools.upload_users as the
        // email suggestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                UploadActivity.this,
                android.R.layout.simple_dropdown_item_1line,
                DalvonixTools.upload_users);
        email.setAdapter(adapter);
        email.setText("");
        // The picker opens straight away while the tag list loads in the background.
        openAlbum();
        new TagsTask().execute("");
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(MIME_TYPE_IMAGE_JPEG);
        startActivityForResult(intent, ACTIVITY_GET_IMAGE);
    }

    /**
     * The Activity builds each id once and reuses the dialog afterwards; returning null for
     * SHOW_TAGS shows nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case CHOOSE_PIC:
                // The positive button, labelled cancel, closes the activity; the negative one,
                // labelled ok, reopens the picker for another try.
                dialog = new AlertDialog.Builder(UploadActivity.this).setMessage(R.string.pic_size_error).setPositiveButton(
                        R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.alert_ok,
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
                // No row is preselected (-1). Each tap toggles that tag's check flag rather than
                // using the list's own single choice; the row checkboxes display the flags.
                dialog = new AlertDialog.Builder(UploadActivity.this).setTitle(R.string.tags_title).
                        setSingleChoiceItems(tagsAdapter, -1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DalvonixTags at = tags.get(which);
                                        if (at.isCheck()) {
                                            at.setCheck(false);
                                            tagsAdapter.notifyDataSetChanged();
                                        } else {
                                            // Counts tags already checked. With three checked,
                                            // tapping an unchecked tag only shows a toast, while
                                            // tapping a checked one still unchecks it.
                                            int count = 0;
                                            for (DalvonixTags tag : tags) {
                                                if (tag.isCheck()) {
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
                                    // Cancel changes neither tag_text nor the label, but flags
                                    // toggled during the dialog stay set and show up when it opens
                                    // again.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setNegativeButton(R.string.alert_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // For checked tags with values a and b and names X and Y,
                                        // this gives tag_text "a;b;" and the label "X,Y,",
                                        // trailing separators included.
                                        StringBuffer sendText = new StringBuffer();
                                        StringBuffer showText = new StringBuffer();
                                        for (int i = 0; i < tags.size(); i++) {
                                            DalvonixTags at = tags.get(i);
                                            if (at.isCheck()) {
                                                sendText.append(at.getValue()).append(";");
                                                showText.append(at.getTag()).append(",");
                                            }
                                        }
                                        tag_text = sendText.toString();
                                        upload_tags.setText(showText.toString());
                                    }
                                }).create();
                break;
            case UPLOAD_PIC:
                // Kept in a field so UploadTask can dismiss it when the upload ends.
                uploadDialog = new ProgressDialog(UploadActivity.this);
                uploadDialog.setMessage(getString(R.string.uploading));
                //dialog不确定进度
                uploadDialog.setIndeterminate(true);
                uploadDialog.setCancelable(true);
                dialog = uploadDialog;
                break;
        }
        return dialog;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves bm and the shown image as they were.
        if (resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            if (requestCode == ACTIVITY_GET_IMAGE) {
                try {
                    Uri originalUri = data.getData();
                    result = resolver.openInputStream(originalUri);
                    bm = BitmapFactory.decodeStream(result);
                    if (bm == null) {
                        showDialog(CHOOSE_PIC);
                        return;
                    }
                    // An image passes if either side reaches the size limit and its width/height
                    // ratio equals one of three exact float values. For example, 1024x768 gives
                    // 1.3333334, equal to 4/3f, and is shown; 1200x1000 gives 1.2 and passes as
                    // 6/5f; 1920x1080 gives 1.7777778 and is rejected.
                    float h = bm.getHeight();
                    float w = bm.getWidth();
                    // The OR means a 700x300 image passes this check on width alone and is then
                    // rejected by the ratio test.
                    if (w >= 640 || h >= 480) {
                        float scale = w / h;
                        //只接受以下宽高比
                        AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
                        if (scale == 4 / 3f || scale == 6 / 5f || scale == 1.1241218f) {
                            img1.setImageBitmap(bm);
                        } else {
                            // Rejected bitmaps are recycled and bm is cleared, so the upload
                            // cannot send them; the dialog then offers another pick or leaving.
                            bm.recycle();
                            bm = null;
                            showDialog(CHOOSE_PIC);
                        }
                    } else {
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
                // Checks run in order: email present, tags chosen, email format, then image. The
                // first failure stops with a toast, except a missing image, which reopens the
                // picker.
                String emailtext = email.getText().toString();
                if (StringUtil.isNull(emailtext)) {
                    DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
                    break;
                }
                if (StringUtil.isNull(tag_text)) {
                    DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
                    break;
                }
                //Email验证
                if (!Regex.checkEmail(emailtext, 5)) {
                    DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
                    break;
                }

                if (bm == null) {
                    openAlbum();
                    break;
                }
                String description = upload_desc.getText().toString();
                String source = upload_source_url.getText().toString();

                // UploadTask reads its parameters by index, so this order must match its use of
                // params.
                new UploadTask().execute(emailtext, description, source, tag_text);
                break;
            case R.id.upload_tags:
                // The tag dialog is available only once TagsTask has created the adapter.
                if (tagsAdapter != null) {
                    showDialog(SHOW_TAGS);
                }
                break;
        }

    }

    /**
     * Reads the shared tags list directly; it is created only after every tag has been parsed.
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
            View view = null;
            if (convertView == null) {
                view = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
            } else {
                view = convertView;
            }
            ImageView child_icon = (ImageView) view.findViewById(R.id.tags_icon);
            TextView child_text = (TextView) view.findViewById(R.id.tags_text);
            CheckBox tags_check = (CheckBox) view.findViewById(R.id.tags_check);
            // The checkbox must not take taps or focus, otherwise the list row would not receive
            // the click that toggles the tag.
            tags_check.setClickable(false);
            tags_check.setFocusable(false);
            DalvonixTags tag = tags.get(position);
            // The bitmap stays null until the cover downloads; each later cover triggers a refresh
            // through TagsTask.
            child_icon.setImageBitmap(tag.getBitmap());
            child_text.setText(tag.getTag());
            tags_check.setChecked(tag.isCheck());
            return view;
        }
    }

    class UploadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background upload begins.
            showDialog(UPLOAD_PIC);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = "https://pics.uploadsite.example/uploadimg2.php";
            // bm is read on the background thread, so the upload sends whatever bitmap it holds at
            // that moment.
            return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
        }

        @Override
        protected void onPostExecute(String result) {
            // The email is saved through updateSetting whether or not the upload succeeded.
            DalvonixTools.updateSetting(UploadActivity.this, email.getText().toString());
            if (uploadDialog != null && uploadDialog.isShowing()) {
                uploadDialog.dismiss();
            }
            // A result StringUtil.isNull accepts shows an error toast; any other text is the
            // server's reply, shown as it is in a dialog.
            if (StringUtil.isNull(result)) {
                DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
            } else {
                AWLog.i(result);
                new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
            }
        }
    }

    /**
     * 从服务器下载Tags列表
     */
    private class TagsTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String url = "http://pics.uploadsite.example/tags";
            String result = HttpUtils.requestXML(url);
            AWLog.i("tags result:" + result);
            // With no response the adapter is never created, so tapping the tags label does
            // nothing.
            if (result == null) {
                return null;
            }

            try {
                // Each element needs tag, value and cover strings. A missing key jumps to the
                // catch, so tags added before it stay in the list but no adapter is created.
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); i++) {
                    DalvonixTags dalvonixTags = new DalvonixTags();
                    JSONObject jb = ja.getJSONObject(i);
                    dalvonixTags.setTag(jb.getString("tag"));
                    dalvonixTags.setValue(jb.getString("value"));
                    dalvonixTags.setCover(jb.getString("cover"));
                    tags.add(dalvonixTags);
                }
                // Creates the adapter on the main thread once the list is complete, before any
                // cover downloads.
                publishProgress(0);
                for (DalvonixTags tag : tags) {
                    // Covers are fetched one at a time from the URL rewritten by reDoUrl with
                    // "s48"; tags whose fetch fails keep a null bitmap.
                    Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(tag.getCover(), "s48"));
                    if (bitmap != null) {
                        tag.setBitmap(bitmap);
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
            // Progress updates reach the main thread in the order they are published, so every
            // refresh (1) follows the adapter's creation (0).
            switch (values[0]) {
                case 0:
                    tagsAdapter = new TagsAdapter();
                    break;
                case 1:
                    tagsAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}
