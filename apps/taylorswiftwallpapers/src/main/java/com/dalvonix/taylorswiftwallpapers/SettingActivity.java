/*
 * Runs a settings screen with two housekeeping buttons. One clears stored history through the
 * application's database and shows a toast at once. The other deletes the app's private files on a
 * background task and shows a toast when that task ends. This activity is the click listener for
 * both buttons, and onClick tells them apart by view id.
 */
package com.dalvonix.taylorswiftwallpapers;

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
		// The cast holds only while the manifest names DalvonixApp as the application class.
		myApp = (DalvonixApp) getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearhistoryrecords:
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		case R.id.clearimagecache:
			new DeleteFileTask().execute(true);
			break;
		}
	}

	/**
	 * doInBackground lists and deletes the files off the UI thread, and onPostExecute then shows
	 * the toast back on the UI thread.
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... arg0) {
			File dire = getFilesDir();
			if (dire.isDirectory()) {
				File[] files = dire.listFiles();
				// Only plain files directly inside the files directory are removed; subdirectories
				// and their contents stay.
				for (File file : files) {
					if (file.isFile()) {
						file.delete();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
	}
}
