/*
 * Shows a recommend-an-app dialog built from intent extras (app, app_version, app_icon, title,
 * description). On OK it logs an analytics click and opens the app's market page with a campaign
 * referrer. The package id read in onCreate is kept in a field because onClick needs it to build
 * that link; Cancel only closes the screen.
 */
package com.dalvonix.nflwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	private String app;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = GoogleAnalyticsTracker.getInstance();

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.alertview);

		TextView titleView = (TextView) this.findViewById(R.id.title);
		ImageView iconView = (ImageView) this.findViewById(R.id.iconView);
		TextView message = (TextView) this.findViewById(R.id.message);

		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		this.findViewById(R.id.btn_ok).setOnClickListener(this);

		Bundle extras = this.getIntent().getExtras();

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
			this.finish();
			break;
		case R.id.btn_ok:

			tracker.trackEvent("Clicks", "Open Market", app, -1);

			// The referrer value is percent-encoded (%3D for =, %26 for &) so its three utm pairs
			// stay inside the single referrer parameter; with APPNAME "WallpaperBox" it decodes to
			// utm_source=WallpaperBox&utm_medium=alertview&utm_campaign=recommendapp.
			StringBuffer sbURI = new StringBuffer("http://market.android.com/details?id=");
			sbURI.append(app);
			sbURI.append("&referrer=");
			sbURI.append("utm_source%3D");
			sbURI.append(DalvonixApp.APPNAME);
			sbURI.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

			Uri uri = Uri.parse(sbURI.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);

			this.startActivity(it);
			// Finishing right after starting the market view removes the alert from the back
			// stack, so returning does not show it again.
			this.finish();
			break;
		}
	}

}
