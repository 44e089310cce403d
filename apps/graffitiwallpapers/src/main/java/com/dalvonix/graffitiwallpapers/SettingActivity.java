/*
 * Settings screen with two actions. One clears records in the app database through deleteAll and
 * confirms with a toast right away. The other runs DeleteFileTask off the UI thread and confirms
 * when that task ends.
 */
package com.dalvonix.graffitiwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener {
	DalvonixApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		this.myApp = (DalvonixApp) getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clearimagecache:
				// The Boolean handed to execute reaches doInBackground as params, which does not
				// read it.
				new DeleteFileTask().execute(true);
				return;
			case R.id.clearhistoryrecords:
				// Runs on the UI thread, so the toast below appears only after deleteAll returns.
				this.myApp.getDb().deleteAll(String.valueOf(4));
				Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
				return;
			default:
				return;
		}
	}

	/**
	 * Deletes only plain files directly inside getFilesDir(), where the images are cached;
	 * subdirectories and their contents stay, and failed deletes are ignored.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
		DeleteFileTask() {
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache = SettingActivity.this.getFilesDir();
			if (cache.isDirectory()) {
				File[] listFiles = cache.listFiles();
				for (File f : listFiles) {
					if (f.isFile()) {
						f.delete();
					}
				}
				return true;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the toast is shown there, whatever the loop
			// managed to delete.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
}
