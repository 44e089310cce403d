/*
 * A settings screen with two buttons. One deletes the stored history records from the app's
 * database at once. The other deletes files on a background task and shows a toast when it
 * finishes.
 */
package com.dalvonix.mileycyruswallpapers;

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
		myApp = (DalvonixApp) getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearimagecache:
			// The true argument only fills the parameter list; doInBackground never reads it.
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// 4 is the history record type
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// getFilesDir is the app's internal files directory, not its cache directory, despite
			// the variable's name.
			File cache = getFilesDir();
			// Only plain files directly inside the files directory are deleted; subdirectories and
			// their contents stay.
			if(cache.isDirectory()){
				File [] files = cache.listFiles();
				for(File file:files){
					if(file.isFile()){
						file.delete();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so a toast can be shown from here.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}

}
