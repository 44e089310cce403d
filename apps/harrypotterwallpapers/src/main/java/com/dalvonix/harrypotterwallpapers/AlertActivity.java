/*
 * Shows a dialog-style screen that recommends another app, built from the intent extras app,
 * app_version, app_icon, title and description. Cancel just closes it. OK records an analytics
 * event, opens the app's store page with a referrer that names this app, then closes.
 */
package com.dalvonix.harrypotterwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	private String app;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = GoogleAnalyticsTracker.getInstance();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alertview);

		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		// The app id is kept in a field because onClick needs it later, both for the store query
		// and as the label of the tracked event.
		app = extras.getString("app");
		String app_version = extras.getString("app_version");

		String app_icon = extras.getString("app_icon");

		String title = extras.getString("title");
		String description = extras.getString("description");
		titleView.setText(title);
		message.setText(description);

		// The icon extra is a name passed to readCategoryImage, which produces the bitmap shown
		// beside the title.
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));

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
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			// The referrer value is percent-encoded (%3D for '=', %26 for '&'), so the three utm
			// pairs travel inside the single referrer parameter instead of becoming separate query
			// parameters.
			StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
			sb.append(app).append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			
			// Finishing after startActivity keeps the alert from showing again when the user comes
			// back from the store.
			finish();
			break;
		}

	}
}
