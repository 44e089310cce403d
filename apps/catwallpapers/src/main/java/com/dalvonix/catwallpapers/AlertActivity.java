/*
 * Shows a title-less screen recommending another app, filled from the intent extras "app",
 * "app_version", "app_icon", "title" and "description". Cancel just closes it. OK records an
 * analytics click labelled with the app id, opens the store details page for that id with a
 * referrer naming this app, and then closes. onCreate must run before onClick, because onCreate
 * sets the app field that onClick reads.
 */
package com.dalvonix.catwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	GoogleAnalyticsTracker tracker;
	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// getExtras returns null when the launching intent carries no extras, so every caller must
		// supply this bundle.
		Bundle exts = getIntent().getExtras();
		app = exts.getString("app");
		String app_version = exts.getString("app_version");
		String app_icon = exts.getString("app_icon");
		String title = exts.getString("title");
		String description = exts.getString("description");

		titleView.setText(title);
		message.setText(description);

		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this,
				app_icon));
		
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(title + "\n");
		AWLog.i(description + "\n");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			// The value is -1 because this event counts a click and has no numeric value of its
			// own.
			tracker.trackEvent("Clicks", // Category
					"Open Market", // Action
					app, // Label
					-1); // Value

			// The utm pairs are percent-encoded (%3D for '=', %26 for '&') so they stay inside the
			// single referrer parameter. For example, APPNAME "WallpaperBox" gives
			// referrer=utm_source%3DWallpaperBox%26utm_medium%3Dalertview...
			StringBuffer marketUri = new StringBuffer(
					"http://market.android.com/details?id=");
			marketUri.append(app);
			marketUri.append("&referrer=");
			marketUri.append("utm_source%3D").append(DalvonixApp.APPNAME);
			marketUri.append(
					"%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(marketUri.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			
			finish();
			break;
		}
	}
}
