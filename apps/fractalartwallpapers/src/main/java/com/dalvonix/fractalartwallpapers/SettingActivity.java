/*
 * Offers two clean-up actions on a settings screen. One deletes the history records from the app
 * database at once on the UI thread. The other deletes the plain files in the app's internal files
 * directory on a background task and shows a toast when it finishes.
 */
package com.dalvonix.fractalartwallpapers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener {
	DalvonixApp myApp;
	@Override
	 protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingview);
        // The application context is cast to DalvonixApp so the click handler can reach its shared
        // database.
        myApp=(DalvonixApp)getApplicationContext();
        findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
        findViewById(R.id.clearimagecache).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearimagecache:
			new DeleteFileTask().execute(new Boolean[]{true});
			break;
		case R.id.clearhistoryrecords:
			// 4 is the history record type
			myApp.getDb().deleteAll(String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc, Toast.LENGTH_LONG).show();
			break;
		}		
	}
	class DeleteFileTask extends AsyncTask<Boolean, Boolean,Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			File cache=getFilesDir();
		
			// Subdirectories are skipped and a failed delete is ignored, so the task returns true
			// and the success toast appears whatever happened to each file.
			if(cache.isDirectory()){
				  File[] files = cache.listFiles();
			      for (File file:files){
			       if (file.isFile()){
			         file.delete(); //删除所有文件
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
