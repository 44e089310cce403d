/*
 * Offers two clean-up actions on the settings screen. Clearing the image cache runs in a
 * background task that empties the app's files directory, then shows a toast on the main thread.
 * Clearing history goes through the application's database helper on the main thread and shows its
 * toast at once.
 */
package com.dalvonix.animewallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener {
    DalvonixApp myApp;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingview);
        this.myApp = (DalvonixApp) getApplicationContext();
        findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
        findViewById(R.id.clearimagecache).setOnClickListener(this);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearimagecache:
                new DeleteFileTask().execute(true);
                return;
            case R.id.clearhistoryrecords:
                // Passes the string "4" to the database helper's deleteAll on the main thread; the
                // toast follows without checking any result.
                this.myApp.getDb().deleteAll(String.valueOf(4));
                Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
                return;
            default:
                return;
        }
    }

    class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
        DeleteFileTask() {
        }

        // Deletes the plain files directly inside the files directory, where images are cached
        @Override
        protected Boolean doInBackground(Boolean... params) {
            File cacheDir = SettingActivity.this.getFilesDir();
            if (cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
            // The result is always true and each delete() return value is ignored, so
            // onPostExecute shows the success toast whatever happened to the files.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
        }
    }
}
