/*
 * Shows a dialog-style screen recommending another app, filled from the extras of the starting
 * intent. onCreate stores the package id in the field app, and onClick later uses it: OK logs an
 * analytics event and opens that app's store page, while Cancel just closes the screen.
 */
package com.dalvonix.snowwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {
	private String app;
	/**
	 * Shared tracker instance, fetched in onCreate before any click can use it.
	 */
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alertview);

		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// The intent must carry extras, or the getString calls below fail on a null bundle. The
		// keys read are "app", "app_version", "app_icon", "title" and "description".
		Bundle b = getIntent().getExtras();
		app = b.getString("app");
		String app_version = b.getString("app_version");
		String app_icon = b.getString("app_icon");
		String title = b.getString("title");
		String description = b.getString("description");

		titleView.setText(title);
		message.setText(description);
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
			// Logs the click with the recommended package as the label before leaving.
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			StringBuffer sbb = new StringBuffer("http://market.android.com/details?id=");
			sbb.append(app);
			sbb.append("&referrer=");
			// The referrer value is percent-encoded, so its inner = and & stay inside the single
			// referrer parameter. APPNAME has its spaces stripped in DalvonixApp.onCreate.
			sbb.append(("utm_source%3D" + DalvonixApp.APPNAME));
			sbb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sbb.toString());
			Intent in = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(in);
			// Finishing after starting the viewer means pressing back does not return to this
			// dialog.
			finish();
			break;
		}
	}
}
