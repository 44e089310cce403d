/*
 * Settings screen with two buttons: one deletes the history records from the app database at once,
 * on the main thread; the other deletes cached files in a background task and shows a toast when
 * that finishes.
 */
package com.dalvonix.lomowallpapers;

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
		myApp = (DalvonixApp)getApplicationContext();
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearimagecache:
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			// history records are stored under type 4
			myApp.getDb().deleteAll(String.valueOf(4));
			// This toast follows deleteAll directly inside the click, so it shows only after the
			// database call returns.
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File dir = SettingActivity.this.getFilesDir();
			if (dir.isDirectory()){  
				 File[] files = dir.listFiles();  
			  for (File file : files) { 
			  // Only plain files directly inside the files directory are deleted; subdirectories
			  // and their contents stay.
			  if (file.isFile()){  
			  file.delete();  
			  }
			  }
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread once the loop ends; the toast does not depend on the result,
			// which doInBackground always sets to true.
			Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}
		
	}

}
