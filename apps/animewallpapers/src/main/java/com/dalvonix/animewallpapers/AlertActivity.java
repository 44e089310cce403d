/*
 * Shows a recommended app in a title-less, dialog-like screen built from the launching intent's
 * extras, and lets the user dismiss it or go to that app's store page. onCreate fills the title,
 * message and icon and keeps the package id in app. onClick then either finishes the screen, or
 * records an analytics event, opens the store listing with a referrer and finishes.
 */
package com.dalvonix.animewallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.animewallpapers.util.AWLog;
import com.dalvonix.animewallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener {

	GoogleAnalyticsTracker tracker;
	private String app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Must come before setContentView, because the platform rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView)findViewById(R.id.iconView);
		
		TextView message = (TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// getExtras() is null when the intent carries no extras, so this screen needs an intent
		// with extras or the next line throws.
		Bundle extras = getIntent().getExtras();
        app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String title = extras.getString("title");
		String description = extras.getString("description");

		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(title+"\n");
		AWLog.i(description+"\n");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			this.finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			StringBuffer url = new StringBuffer("http://market.android.com/details?id=");
			url.append(app).append("&referrer=");
			// The referrer value is percent-encoded so it stays a single query parameter. For app
			// "a.b" the URL ends "details?id=a.b&referrer=utm_source%3D" followed by APPNAME and
			// "%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp".
			url.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(url.toString());  
			Intent it = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(it);  
			AlertActivity.this.finish();
			break;
		}
	}

}
