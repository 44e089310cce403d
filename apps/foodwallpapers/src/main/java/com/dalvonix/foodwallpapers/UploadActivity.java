/*
 * Lets the user pick a local image, choose up to three tags from a server-supplied list, and
 * upload the image with an email, description and source to a fixed endpoint. onCreate opens the
 * system image picker and starts TagsTask; onActivityResult decodes the chosen image into bm,
 * shows it only if its size and aspect ratio pass, and otherwise raises the rejection dialog.
 * TagsTask fills the shared tags list, then creates TagsAdapter and refreshes it as icons load;
 * the tag dialog toggles check flags on those same objects and, on confirm, writes tag_text.
 * onClick validates the form and hands the fields plus bm to UploadTask, which shows a progress
 * dialog and reports the server reply.
 */
package com.dalvonix.foodwallpapers;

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

import com.dalvonix.foodwallpapers.data.DalvonixTags;
import com.dalvonix.foodwallpapers.util.AWLog;
import com.dalvonix.foodwallpapers.util.DalvonixTools;
import com.dalvonix.foodwallpapers.util.HttpUtils;
import com.dalvonix.foodwallpapers.util.Regex;
import com.dalvonix.foodwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results carrying any
     * other code.
     */
    public static final int ACTIVITY_GET_IMAGE = 0;
    /**
     * The wildcard subtype lets the picker offer any image type, not only JPEG.
     */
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
     * Stream opened on the most recently picked image; it is replaced on each pick.
     */
    InputStream result = null;
    /**
     * Filled by TagsTask on its background thread and read by TagsAdapter and the tag dialog,
     * which toggle check flags on these same objects.
     */
    ArrayList<DalvonixTags> tags = new ArrayList<>();
    /**
     * Semicolon-joined values of the confirmed tags; it stays empty until the tag dialog's
     * ok-labelled button is pressed, and while empty the upload is refused.
     */
    String tag_text = "";
    /**
     * Dialog ids for showDialog and onCreateDialog.
     */
    private final int CHOOSE_PIC = 1;
    private final int SHOW_TAGS = 2;
    private final int UPLOAD_PIC = 3;
    /**
     * Decoded picked image; UploadTask reads it on a background thread when uploading.
     */
    Bitmap bm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // The email box offers DalvonixTools.upload_users as completions and starts empty.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
        this.email.setAdapter(adapter);
        this.email.setText("");
        // The picker opens at once, so the screen first appears with an image choice pending.
        openAlbum();
        // The tag fetch runs alongside the picker, so the tag field stays inactive until the list
        // arrives.
        new TagsTask().execute("");
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(MIME_TYPE_IMAGE_JPEG);
        startActivityForResult(intent, ACTIVITY_GET_IMAGE);
    }

    /**
     * Dialog ids are 1 (image rejected), 2 (tag chooser) and 3 (upload progress). The
     * Activity caches each dialog by id, so each builder runs once, and later tag changes reach
     * the list only through the same adapter.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case CHOOSE_PIC:
                // The cancel-labelled button closes the whole screen; the ok-labelled one reopens
                // the picker to try another image.
                dialog = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UploadActivity.this.finish();
                    }
                }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UploadActivity.this.openAlbum();
                    }
                }).create();
                break;
            case SHOW_TAGS:
                // A turned screen restores this dialog before the tags arrive.
                if (this.tagsAdapter == null) {
                    return null;
                }
                dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(this.tagsAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A checked tag is always unchecked; an unchecked one is checked only
                        // while fewer than three are already checked.
                        DalvonixTags at = UploadActivity.this.tags.get(which);
                        if (at.isCheck()) {
                            at.setCheck(false);
                            UploadActivity.this.tagsAdapter.notifyDataSetChanged();
                            return;
                        }
                        // Example: with three tags checked, count is 3 and tapping a fourth only
                        // shows a toast and leaves the flags unchanged.
                        int count = 0;
                        Iterator<DalvonixTags> it = UploadActivity.this.tags.iterator();
                        while (it.hasNext()) {
                            if (it.next().isCheck()) {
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
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: checked tags with values a and b and names A and B give
                        // tag_text "a;b;" and field text "A,B,", each with a trailing separator.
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
                // The dialog can be dismissed by the user, but that does not stop UploadTask.
                this.uploadDialog = new ProgressDialog(this);
                this.uploadDialog.setMessage(getString(R.string.uploading));
                this.uploadDialog.setIndeterminate(true);
                this.uploadDialog.setCancelable(true);
                dialog = this.uploadDialog;
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        float scale;
        // A cancelled pick leaves the previous bitmap in place.
        if (resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            // Checked only after RESULT_OK, so a cancelled result returns before this point
            // whatever its code.
            if (requestCode != ACTIVITY_GET_IMAGE) {
                return;
            }
            try {
                // The image is decoded at full size straight from the content stream.
                Uri originalUri = intent.getData();
                this.result = resolver.openInputStream(originalUri);
                this.bm = BitmapFactory.decodeStream(this.result);
                // A stream that does not decode as a bitmap gets the same rejection dialog as a
                // badly sized one.
                if (this.bm == null) {
                    showDialog(CHOOSE_PIC);
                    return;
                }
                float h = this.bm.getHeight();
                float w = this.bm.getWidth();
                // reject images that are too small or have an unsupported aspect ratio
                if (w >= 640.0f || h >= 480.0f) {
                    // Example: 1024 by 768 gives 1.3333334f and is shown; 800 by 480 passes the
                    // size test (w is at least 640) but gives about 1.667 and is rejected.
                    scale = w / h;
                    AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
                    // Exact float equality, so only dimensions whose division lands on one of
                    // these three values pass.
                    if (scale != 1.3333334f && scale != 1.2f && scale != 1.1241218f) {
                        this.bm.recycle();
                        showDialog(CHOOSE_PIC);
                        return;
                    } else {
                        this.img1.setImageBitmap(this.bm);
                        return;
                    }
                }
                // Reached when both width is under 640 and height is under 480.
                this.bm.recycle();
                showDialog(CHOOSE_PIC);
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
                return;
            case R.id.upload_tags:
                // Taps before TagsTask has created the adapter do nothing.
                if (this.tagsAdapter == null) {
                    return;
                }
                showDialog(SHOW_TAGS);
                return;
            case R.id.upload_pic:
                // Checks run in order: empty email, no confirmed tags, email format, then image;
                // the first failure shows its toast and stops.
                String emailtext = this.email.getText().toString();
                if (StringUtil.isNull(emailtext)) {
                    DalvonixTools.tolMessage(this, R.string.email_error);
                    return;
                }
                if (StringUtil.isNull(this.tag_text)) {
                    DalvonixTools.tolMessage(this, R.string.tags_error);
                    return;
                } else if (!Regex.checkEmail(emailtext, 5)) {
                    DalvonixTools.tolMessage(this, R.string.email_error);
                    return;
                } else if (this.bm == null) {
                    openAlbum();
                    return;
                } else {
                    String description = this.upload_desc.getText().toString();
                    String source = this.upload_source_url.getText().toString();
                    // Argument order is email, description, source, tags; doInBackground passes
                    // them by position to HttpUtils.uploadImage.
                    new UploadTask().execute(emailtext, description, source, this.tag_text);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Reads the shared tags list directly, so notifyDataSetChanged is enough after flags or icons
     * change.
     */
    class TagsAdapter extends BaseAdapter {
        TagsAdapter() {
        }

        @Override
        public int getCount() {
            return UploadActivity.this.tags.size();
        }

        @Override
        public Object getItem(int position) {
            return UploadActivity.this.tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, matching the index the dialog's click handler passes to
            // tags.get.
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
            // The checkbox can neither take clicks nor focus, so taps reach the dialog's row
            // handler, which flips the flag; the box only mirrors isCheck.
            tags_check.setClickable(false);
            tags_check.setFocusable(false);
            DalvonixTags tag = UploadActivity.this.tags.get(position);
            // The icon stays empty until TagsTask has set this tag's bitmap.
            child_icon.setImageBitmap(tag.getBitmap());
            child_text.setText(tag.getTag());
            tags_check.setChecked(tag.isCheck());
            return convertView;
        }
    }

    class UploadTask extends AsyncTask<String, String, String> {
        UploadTask() {
        }

        @Override
        protected void onPreExecute() {
            // Showing by id reuses the cached ProgressDialog created under UPLOAD_PIC.
            UploadActivity.this.showDialog(UPLOAD_PIC);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = "https://pics.wallpaper-host.example/uploadimg2.php";
            // The reply string is passed to onPostExecute on the UI thread.
            return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], UploadActivity.this.bm);
        }

        @Override
        protected void onPostExecute(String result) {
            // The entered email is saved through updateSetting whether or not the upload
            // succeeded.
            DalvonixTools.updateSetting(UploadActivity.this, UploadActivity.this.email.getText().toString());
            if (UploadActivity.this.uploadDialog != null && UploadActivity.this.uploadDialog.isShowing()) {
                UploadActivity.this.uploadDialog.dismiss();
            }
            // A null or empty reply counts as failure; any other text is shown to the user as it
            // came.
            if (StringUtil.isNull(result)) {
                DalvonixTools.tolMessage(UploadActivity.this, UploadActivity.this.getString(R.string.uploaderr));
                return;
            }
            AWLog.i(result);
            new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
        }
    }

    private class TagsTask extends AsyncTask<String, Integer, Integer> {
        private TagsTask() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            String url = "http://pics.wallpaper-host.example/tags";
            // A null reply returns early without creating the adapter, leaving the tag field
            // inactive.
            String result = HttpUtils.requestXML(url);
            AWLog.i("tags result:" + result);
            if (result == null) {
                return null;
            }
            try {
                // Each array element must carry tag, value and cover strings; a missing key
                // throws, leaving the tags parsed so far in the list but no adapter created.
                JSONArray jsonArray = new JSONArray(result);
                int i = 0;
                while (true) {
                    int len = i;
                    if (len < jsonArray.length()) {
                        DalvonixTags dalvonixTags = new DalvonixTags();
                        JSONObject jsonObject = jsonArray.getJSONObject(len);
                        dalvonixTags.setTag(jsonObject.getString("tag"));
                        dalvonixTags.setValue(jsonObject.getString("value"));
                        dalvonixTags.setCover(jsonObject.getString("cover"));
                        UploadActivity.this.tags.add(dalvonixTags);
                        i = len + 1;
                    } else {
                        // The adapter is created only after every tag is parsed, before any icon
                        // loads, so the dialog can open with text-only rows.
                        publishProgress(0);
                        Iterator<DalvonixTags> it = UploadActivity.this.tags.iterator();
                        while (it.hasNext()) {
                            DalvonixTags at = it.next();
                            // Icons load one by one from the cover URL as rewritten by reDoUrl;
                            // each success triggers a redraw, and failures leave that row without
                            // an icon.
                            Bitmap bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(at.getCover(), "s48"));
                            if (bitmap != null) {
                                at.setBitmap(bitmap);
                                publishProgress(1);
                            }
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                // The task always returns null, so only the progress updates change the screen.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Code 0 creates the adapter and code 1 refreshes it; because TagsTask sends 0 first,
            // 1 always finds an adapter.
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
