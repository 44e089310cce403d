/*
 * Shows a recommendation screen for another app, filled from the launching intent's extras, and on
 * OK opens that app's store listing with a tracking referrer. onCreate fills the title, message
 * and icon views and logs each extra. onClick either just finishes on cancel, or records an
 * analytics event, builds the store URL from the saved app id and DalvonixApp.APPNAME, starts a
 * VIEW intent and finishes. The app field carries the package id from onCreate to onClick.
 */
package com.dalvonix.vampirewallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	GoogleAnalyticsTracker tracker;

	/**
	 * Package id from the "app" extra; onClick puts it into both the analytics event label and the
	 * store URL.
	 */
	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView title = (TextView) findViewById(R.id.title);
		ImageView img = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// The launching intent must carry extras, since getExtras gives null when there are none
		// and the next line dereferences it.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String titleText = extras.getString("title");
		String description = extras.getString("description");
		title.setText(titleText);
		message.setText(description);
		img.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(titleText + "\n");
		AWLog.i(description + "\n");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			StringBuffer sb = new StringBuffer();
			// The referrer value is percent-encoded (%3D for '=', %26 for '&') so the store URL
			// keeps it as one parameter; with APPNAME "VampireWallpapers" it reads
			// referrer=utm_source%3DVampireWallpapers%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp.
			sb.append("http://market.android.com/details?id=").append(app).append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
			// Finishing after starting the viewer keeps the alert from staying on the back stack.
			finish();
			break;
		}
	}

}
