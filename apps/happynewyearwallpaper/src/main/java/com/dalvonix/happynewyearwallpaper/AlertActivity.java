/*
 * Shows a recommendation screen for another app, filled from the launching intent's extras "app",
 * "app_version", "app_icon", "title" and "description". Cancel just closes the screen. OK records
 * an analytics click, opens the store page for the recommended package with tracking parameters,
 * then closes.
 */
package com.dalvonix.happynewyearwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	/**
	 * Package name taken from the "app" extra; onClick uses it for both the analytics label and
	 * the store link.
	 */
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

		// The caller must supply these extras; the values are read without checks.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String title = extras.getString("title");
		String description = extras.getString("description");

		titleView.setText(title);

		message.setText(description);

		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));

		// Logs the raw extras, one per line; an absent extra prints as "null".
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(title + "\n");
		AWLog.i(description + "\n");

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			this.finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			StringBuffer url = new StringBuffer("http://market.android.com/details?id=");
			url.append(app);
			url.append("&referrer=");
			// The referrer value is percent-encoded so that its own "=" and "&" stay inside the
			// one referrer parameter; decoded, it reads
			// utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp.
			url.append("utm_source%3D").append(DalvonixApp.APPNAME);
			url.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(url.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}
	}
}
