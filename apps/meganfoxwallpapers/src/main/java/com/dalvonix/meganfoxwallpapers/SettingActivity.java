package com.dalvonix.meganfoxwallpapers;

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
		myApp=(DalvonixApp) getApplicationContext(); 
		findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
		findViewById(R.id.clearimagecache).setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearimagecache:
			new DeleteFileTask().execute(true);
			break;
		case R.id.clearhistoryrecords:
			myApp.getDb().deleteAll(
					String.valueOf(4));
			Toast.makeText(this, R.string.deletehistorysucc,
					Toast.LENGTH_LONG).show();
			break;
		
		default:
			break;
		}
	}
	/**
	 * 删除文件
	 *
	 */
	class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Only plain files directly inside the files directory are deleted; subdirectories and
			// their contents stay. The result of each delete() is ignored and true is always
			// returned, so the success toast appears even if some files remain.
			File file = getFilesDir();
			if (file.isDirectory()) {
				File[] filers = file.listFiles();
				for (File item : filers) {
					if (item.isFile()) {
						item.delete();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Toast.makeText(SettingActivity.this,
					R.string.deletefilesucc, Toast.LENGTH_LONG).show();
		}

	}
	
}
