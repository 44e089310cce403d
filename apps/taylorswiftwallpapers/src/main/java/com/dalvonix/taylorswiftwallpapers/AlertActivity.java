/*
 * Shows a recommendation popup for another app, filled from the launching intent's extras. The
 * package id is kept in the field `app` so that onClick can use it later. Cancel just closes the
 * screen. OK records an analytics event and opens the app's store page with a campaign referrer,
 * then closes.
 */
package com.dalvonix.taylorswiftwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	/**
	 * Package id of the recommended app, read in onCreate; onClick uses it as the analytics label
	 * and as the id in the store URL.
	 */
	private String app;
	
	GoogleAnalyticsTracker tracker ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Must run before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		
		TextView title = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		
		// The launching intent must carry extras; if getExtras returns null, the following
		// getString calls throw and the screen never opens.
		Bundle b = getIntent().getExtras();
		
		app = b.getString("app");
		String app_version = b.getString("app_version");
		String app_icon = b.getString("app_icon");
		String app_title = b.getString("title");
		String app_message = b.getString("description");
		
		title.setText(app_title);
		message.setText(app_message);
		// The icon extra is handed to DalvonixTools.readCategoryImage, and the bitmap it returns
		// is shown next to the title.
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(app_title + "\n");
		AWLog.i(app_message + "\n");
		
		
	}
	
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_ok:
				tracker.trackEvent("Clicks",  // Category
						           "Open Market",  // Action
						           app, // Label
						           -1);           // Value
				
				// 构造market的url
				StringBuffer url = new StringBuffer("http://market.android.com/details?id=");
				url.append(app);
				// The referrer value is percent-encoded (%3D for "=", %26 for "&") so the whole
				// campaign string stays one query parameter, decoding to
				// utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp.
				url.append("&referrer=");
				// 构造来源
				url.append("utm_source%3D").append(DalvonixApp.APPNAME);
				// 构造item
				url.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				
				Uri uri = Uri.parse(url.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				// Closing after starting the store intent means Back from the store does not
				// return to this popup.
				finish();
				break;
		}
	}
}
