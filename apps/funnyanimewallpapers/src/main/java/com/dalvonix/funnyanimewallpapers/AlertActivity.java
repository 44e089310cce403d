/*
 * Shows a dialog-style screen that recommends another app, filled from string extras on the
 * launching Intent. Cancel just closes it. OK records an analytics click event labelled with the
 * app id, opens that app's store details page with a referrer query carrying DalvonixApp.APPNAME,
 * and then closes.
 */
package com.dalvonix.funnyanimewallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;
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
		// app is kept in a field because onClick needs it for both the event label and the store
		// query; getExtras() is used directly, so the launching Intent must carry extras.
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String title = extras.getString("title");
		String description = extras.getString("description");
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
			tracker.trackEvent("Clicks", // Category
					"Open Market", // Action
					app, // Label
					-1); // Value
			// The referrer's inner pairs are percent-encoded (%3D for =, %26 for &) so they stay
			// one referrer value instead of splitting into separate top-level query parameters of
			// the details URL.
			StringBuffer sb = new StringBuffer(
					"http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb
					.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			finish();
			break;
		}
	}
}
