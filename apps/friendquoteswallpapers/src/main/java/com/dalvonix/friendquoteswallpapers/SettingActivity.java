/*
 * Offers two settings actions: one deletes records through the app database's deleteAll, and the
 * other deletes the plain files in the app's private files directory on a background task. Each
 * action confirms with a long toast once its work has returned.
 */
package com.dalvonix.friendquoteswallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener{
	DalvonixApp myApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingview);
		myApp = (DalvonixApp) this.getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearhistoryrecords:
			// Runs on the UI thread, so the toast appears only after the delete call returns.
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		case R.id.clearimagecache:
			new DeleteFileTask().execute(new Boolean[] { true });
			break;
		default:
			break;
		}
	}
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// This is the same private directory that WallpapersBoxActivity's cache timer lists
			// with fileList().
			File cacheDir = getFilesDir(); 
			if (cacheDir.isDirectory()) { 
				File[] list = cacheDir.listFiles();
				// Only plain files directly inside the files directory are deleted; subdirectories
				// and their contents stay, and a failed delete is ignored.
				for (File f : list) { 
					if (f.isFile()) 
						f.delete(); 
				}
			} 
			// The result is true however many deletes worked, so onPostExecute always reports
			// success.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}
}
