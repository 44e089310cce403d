/*
 * Lets the user pick an image through the system content picker, checks its size and aspect ratio,
 * lets them choose up to three tags from a list fetched from a server, and uploads the image with
 * an email, description and source URL. onCreate opens the picker at once and starts TagsTask in
 * parallel. onActivityResult decodes and checks the pick into bm, the tag dialog fills tag_text,
 * and onClick validates the form in a fixed order before starting UploadTask. The tags list is
 * shared by TagsTask, which fills it on a background thread, TagsAdapter and the tag dialog.
 * tagsAdapter stays null until the list is parsed, and that null gates the tag dialog.
 */
package com.dalvonix.justinbieberwallpapers;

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

import com.dalvonix.justinbieberwallpapers.data.DalvonixTags;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;
import com.dalvonix.justinbieberwallpapers.util.HttpUtils;
import com.dalvonix.justinbieberwallpapers.util.Regex;
import com.dalvonix.justinbieberwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
    /**
     * Request code that openAlbum passes and onActivityResult checks for.
     */
    public static final int ACTIVITY_GET_IMAGE = 0;
    DalvonixApp app;
    AutoCompleteTextView email;
    ImageView img1;
    TagsAdapter tagsAdapter;
    /**
     * Set when showDialog(UPLOAD_PIC) first builds the progress dialog, and dismissed from
     * UploadTask.onPostExecute.
     */
    ProgressDialog uploadDialog;
    EditText upload_desc;
    EditText upload_source_url;
    TextView upload_tags;
    /**
     * Stream opened on the picked content URI; bm is decoded straight from it.
     */
    InputStream result = null;
    ArrayList<DalvonixTags> tags = new ArrayList<>();
    /**
     * Semicolon-terminated values of the checked tags, built when OK is pressed in the tag dialog;
     * onClick refuses to upload while it is empty.
     */
    String tag_text = "";
    /**
     * Dialog ids for showDialog and onCreateDialog: CHOOSE_PIC is the rejection prompt, SHOW_TAGS
     * the tag picker, UPLOAD_PIC the progress spinner.
     */
    private final int CHOOSE_PIC = 1;
    private final int SHOW_TAGS = 2;
    private final int UPLOAD_PIC = 3;
    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
    /**
     * Bitmap decoded from the latest pick; while it is null, the upload button reopens the picker
     * instead of uploading.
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
        // Email suggestions come from DalvonixTools.upload_users; the field itself starts empty.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, DalvonixTools.upload_users);
        this.email.setAdapter(adapter);
        this.email.setText("");
        // The picker opens before the tag download starts, so the user picks while tags load;
        // TagsTask ignores its string argument.
        openAlbum();
        new TagsTask().execute("");
    }

    /**
     * Asks any app that handles ACTION_GET_CONTENT for one openable image; the answer comes back
     * to onActivityResult under ACTIVITY_GET_IMAGE.
     */
    private void openAlbum() {
        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
        getImage.addCategory(Intent.CATEGORY_OPENABLE);
        getImage.setType("image/*");
        startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case CHOOSE_PIC:
                // The positive button, labelled with alert_cancel, closes the whole screen; the
                // negative one, labelled with alert_ok, reopens the picker for another try.
                return new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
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
            case SHOW_TAGS:
                // A turned screen restores this dialog before the tags arrive.
                if (this.tagsAdapter == null) {
                    return null;
                }
                // With -1 no row starts selected; each tap toggles the tapped tag's own check
                // flag, and the rows' checkboxes show those flags rather than a single-choice
                // mark.
                return new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(this.tagsAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                        // Unchecking returns early above, so it is always allowed; with three tags
                        // checked, a tap on a fourth shows tags_choose_more and leaves it
                        // unchecked.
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
                        // Walks the tags in list order; checked tags with values 7 and 9 and names
                        // A and B give tag_text "7;9;" and the label "A,B,", each with a trailing
                        // separator. Cancel keeps the checks but leaves the previous tag_text.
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
            case UPLOAD_PIC:
                // The Activity caches a dialog built here and reuses it on later showDialog calls,
                // so this runs once per Activity instance; being cancelable, Back hides the
                // spinner while the upload carries on.
                this.uploadDialog = new ProgressDialog(this);
                this.uploadDialog.setMessage(getString(R.string.uploading));
                this.uploadDialog.setIndeterminate(true);
                this.uploadDialog.setCancelable(true);
                return this.uploadDialog;
            default:
                return null;
        }
    }

    /**
     * Reads the shared tags list directly, so the count follows whatever TagsTask has added.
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
            // The checkbox takes no clicks or focus, so a tap on the row reaches the dialog's item
            // click handler, which does the toggling.
            tags_check.setClickable(false);
            tags_check.setFocusable(false);
            DalvonixTags file = UploadActivity.this.tags.get(position);
            // The icon can still be null here until TagsTask caches it; that task's
            // notifyDataSetChanged redraws the row once it arrives.
            child_icon.setImageBitmap(file.getBitmap());
            child_text.setText(file.getTag());
            tags_check.setChecked(file.isCheck());
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            if (requestCode == ACTIVITY_GET_IMAGE) {
                try {
                    Uri originalUri = data.getData();
                    this.result = resolver.openInputStream(originalUri);
                    this.bm = BitmapFactory.decodeStream(this.result);
                    if (this.bm == null) {
                        showDialog(CHOOSE_PIC);
                        return;
                    }
                    float h = this.bm.getHeight();
                    float w = this.bm.getWidth();
                    // A pick is rejected here only if both sides are small: 600x800 passes this
                    // check because its height is at least 480.
                    if (w < 640.0f && h < 480.0f) {
                        this.bm.recycle();
                        showDialog(CHOOSE_PIC);
                        return;
                    }
                    // only 4:3, 6:5 and this fixed aspect ratio are accepted
                    float scale = w / h;
                    AWLog.i("w:" + w + "h:" + h + "scale:" + scale);
                    // Exact float comparison of width over height: 1024x768 gives 1.3333334f and
                    // 600x500 gives 1.2f, both accepted; 1280x1024 gives 1.25f and is rejected
                    // through the CHOOSE_PIC dialog.
                    if (scale == 1.3333334f || scale == 1.2f || scale == 1.1241218f) {
                        this.img1.setImageBitmap(this.bm);
                    } else {
                        this.bm.recycle();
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
        // Checks run in order: email present, tags chosen, email format, image picked; the first
        // failure shows its message and stops.
        switch (v.getId()) {
            case R.id.upload_pic:
                String email = this.email.getText().toString();
                if (StringUtil.isNull(email)) {
                    DalvonixTools.tolMessage(this, R.string.email_error);
                    return;
                }
                if (StringUtil.isNull(this.tag_text)) {
                    DalvonixTools.tolMessage(this, R.string.tags_error);
                    return;
                } else if (!Regex.checkEmail(email, 5)) {
                    DalvonixTools.tolMessage(this, R.string.email_error);
                    return;
                } else if (this.bm == null) {
                    openAlbum();
                    return;
                } else {
                    // The argument order (email, description, source URL, tags) must match the
                    // indexes read in UploadTask.doInBackground.
                    new UploadTask().execute(email, this.upload_desc.getText().toString(), this.upload_source_url.getText().toString(), this.tag_text);
                    return;
                }
            case R.id.dirctory:
                openAlbum();
                return;
            case R.id.upload_tags:
                // Until TagsTask has parsed the list, tapping the tags field does nothing.
                if (this.tagsAdapter != null) {
                    showDialog(SHOW_TAGS);
                }
                return;
            default:
                return;
        }
    }

    class UploadTask extends AsyncTask<String, String, String> {
        UploadTask() {
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner shows for the whole
            // upload.
            UploadActivity.this.showDialog(UPLOAD_PIC);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = "https://pics.example/uploadimg2.php";
            // bm is read from the field at run time on the background thread, so it is the image
            // accepted most recently.
            return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], UploadActivity.this.bm);
        }

        @Override
        protected void onPostExecute(String result) {
            // The typed email is saved through updateSetting whether or not the upload succeeded.
            DalvonixTools.updateSetting(UploadActivity.this, UploadActivity.this.email.getText().toString());
            if (UploadActivity.this.uploadDialog != null && UploadActivity.this.uploadDialog.isShowing()) {
                UploadActivity.this.uploadDialog.dismiss();
            }
            // An empty or null reply shows the generic upload error; any other reply is shown
            // as-is in a plain dialog.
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
            String url = "https://pics.example/tags";
            String result = HttpUtils.requestXML(url);
            AWLog.i("tags result:" + result);
            // With no response, no adapter is ever created, so the tag dialog stays unavailable
            // and the tag check in onClick cannot pass.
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
                // Signals the UI thread to create the adapter only after all entries have been
                // added, before any icon is fetched.
                publishProgress(0);
                Iterator<DalvonixTags> it = UploadActivity.this.tags.iterator();
                while (it.hasNext()) {
                    DalvonixTags aTags = it.next();
                    // Icons are fetched one at a time from each cover URL passed through reDoUrl
                    // with "s48"; a failed fetch leaves that tag's bitmap null.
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

        @Override
        protected void onProgressUpdate(Integer... values) {
            // 0: tag list loaded, 1: a tag icon arrived
            switch (values[0].intValue()) {
                case 0:
                    UploadActivity.this.tagsAdapter = new TagsAdapter();
                    return;
                case 1:
                    // Progress updates arrive on the UI thread in order, and 1 is only published
                    // after 0, so the adapter already exists here.
                    UploadActivity.this.tagsAdapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
    }
}
