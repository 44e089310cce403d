/*
 * Shows a title-less prompt that recommends another app. It is filled from the launching Intent's
 * extras "app", "app_version", "app_icon", "title" and "description". Cancel closes it. OK records
 * an analytics click, opens the app's store details page with a referrer, then closes.
 */
package com.dalvonix.ladygagawallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{

	/**
	 * Obtained in onCreate and used only when OK is pressed.
	 */
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Package id read from the "app" extra; onClick uses it both as the analytics label and in the
	 * store link.
	 */
	private String app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();		
		
		// Must come before setContentView, because the platform rejects window features requested
		// after content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		setContentView(R.layout.alertview);
		
		TextView title = (TextView) this.findViewById(R.id.title);
		ImageView imgView = (ImageView) this.findViewById(R.id.iconView);
		TextView message = (TextView) this.findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		String app_version; 			
		String app_icon;
		String description;

		// Requires the Activity to be started with extras; without them getExtras() returns null
		// and the next line fails.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		app_version = extras.getString("app_version");
		app_icon = extras.getString("app_icon");
		String app_title = extras.getString("title");
		description = extras.getString("description");
		
		title.setText(app_title);
		message.setText(description);
		imgView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(app_title + "\n");
		AWLog.i(description + "\n");
	}

	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks",
					"Open Market",
					app,
					-1); 
			StringBuffer sb = new StringBuffer(
					"http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			// The inner parameters are percent-encoded (%3D for '=', %26 for '&'), so they stay
			// inside the single referrer value instead of becoming separate query parameters.
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3D");
			sb.append("alertview").append("%26utm_campaign%3D").append("recommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			
			finish();
			
			break;
		}		
	}
	
}
