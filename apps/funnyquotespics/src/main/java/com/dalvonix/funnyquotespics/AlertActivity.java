/*
 * Shows a dialog-style screen recommending another app, filled from string extras of the launching
 * intent: "app", "app_version", "app_icon", "title" and "description". Cancel only closes the
 * screen; OK records an analytics click, opens the store details page for the package named by
 * "app" with a campaign referrer, then closes. The package name is kept in a field because onClick
 * needs it after onCreate has returned.
 */
package com.dalvonix.funnyquotespics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {
	private String app;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Has to come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alertview);
		TextView titleView = (TextView) this.findViewById(R.id.title);

		ImageView iconView = (ImageView) this.findViewById(R.id.iconView);
		TextView message = (TextView) this.findViewById(R.id.message);
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		this.findViewById(R.id.btn_ok).setOnClickListener(this);

		// Assumes the launching intent carries extras; without them b is null and the next line
		// throws.
		Bundle b = getIntent().getExtras();
		app = b.getString("app");
		String app_version = b.getString("app_version");
		String app_icon = b.getString("app_icon");
		String title = b.getString("title");
		String description = b.getString("description");

		titleView.setText(title);
		message.setText(description);
		// The icon extra is a name passed to readCategoryImage, not a resource id.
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
			StringBuffer sb = new StringBuffer();
			sb.append("http://market.android.com/details?id=");
			sb.append(app);
			// The referrer value is percent-encoded (%3D for "=", %26 for "&") so the utm pairs
			// stay inside the one referrer parameter. With APPNAME "WallpaperBox" the tail reads
			// referrer=utm_source%3DWallpaperBox%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp.
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			this.finish();
			break;
		}
	}
}
