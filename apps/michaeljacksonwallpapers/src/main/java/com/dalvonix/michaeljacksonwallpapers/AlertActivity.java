/*
 * Shows a recommendation dialog whose title, description and icon come from the launching Intent's
 * extras, and on confirmation opens the recommended package's store page. onCreate fills the views
 * and keeps the package id in app. onClick reads that field, logs an analytics event and starts a
 * view Intent. Either button closes the activity.
 */
package com.dalvonix.michaeljacksonwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	/**
	 * Package id from the "app" extra; onCreate sets it and onClick reads it to build the store
	 * link and to label the analytics event.
	 */
	private String app;

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		TextView title = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		Bundle bundle = this.getIntent().getExtras();
		// Expects the extras bundle to be present, with the keys "app", "app_version", "app_icon",
		// "title" and "description"; app_version is only logged.
		app = bundle.getString("app");
		String app_version = bundle.getString("app_version");
		String app_icon = bundle.getString("app_icon");
		String app_title = bundle.getString("title");
		String app_description = bundle.getString("description");

		title.setText(app_title);
		message.setText(app_description);

		iconView.setImageBitmap(DalvonixTools
				.readCategoryImage(this, app_icon));
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(app_title + "\n");
		AWLog.i(app_description + "\n");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks", "Open Market", app, -1);

			// ACTION using package
			StringBuffer uri = new StringBuffer();
			uri.append("http://market.android.com/details?id=");
			uri.append(app);
			// The referrer value is percent-encoded, so its inner = and & (%3D, %26) stay inside
			// one query parameter. With app "com.x" the link reads
			// details?id=com.x&referrer=utm_source%3D, then APPNAME, then the medium and campaign
			// pairs.
			uri.append("&referrer=");
			uri.append("utm_source%3D").append(DalvonixApp.APPNAME)
					.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uriUrl = Uri.parse(uri.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(it);
			// Removes the dialog from the back stack once the link has been handed off.
			finish();
			break;
		default:
			break;
		}
	}
	
}
