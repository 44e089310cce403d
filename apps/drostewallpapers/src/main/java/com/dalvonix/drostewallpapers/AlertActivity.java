/*
 * Shows a full-screen alert recommending another app, filled from the launching intent's extras,
 * with Cancel and OK buttons. Cancel only closes the screen. OK records an analytics click event,
 * opens the app's market listing with a campaign referrer built from `DalvonixApp.APPNAME`, and
 * then closes the screen. The `app` field carries the package id from `onCreate` to `onClick`.
 */
package com.dalvonix.drostewallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {
	/**
	 * Shared analytics tracker, fetched in `onCreate` and used only when OK is pressed.
	 */
	GoogleAnalyticsTracker tracker;

	/**
	 * Package id from the extras, kept so `onClick` can label the event and build the market link.
	 */
	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Must come before `setContentView`, because Android rejects window features requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.alertview);
		TextView tv = (TextView) this.findViewById(R.id.title);
		ImageView iv = (ImageView) this.findViewById(R.id.iconView);
		TextView message = (TextView) this.findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// The intent must carry extras; every key is read without a null check on the bundle
		// itself.
		Bundle extras = this.getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String title = extras.getString("title");
		String description = extras.getString("description");
		tv.setText(title);
		message.setText(description);
		iv.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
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
			this.finish();
			break;

		case R.id.btn_ok:
			tracker.trackEvent("Clicks", // Category
					"Open Market", // Action
					app, // Label
					-1); // Value
			// Builds a market URL whose id is the package from the extras. The referrer value has
			// its = and & percent-encoded, so source, medium and campaign stay inside that one
			// parameter instead of becoming separate query parameters.
			StringBuffer market = new StringBuffer();
			market.append("http://market.android.com/details?id=");
			market.append(app);
			market.append("&referrer=");
			market.append("utm_source%3D").append(DalvonixApp.APPNAME);
			market.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(market.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(it);
			// Finishing after launching the market means Back does not return to this alert.
			this.finish();
			break;
		default:
			break;
		}

	}
}
