/*
 * Shows a title-less recommendation screen for another app, filled from string extras of the
 * launching intent. On OK it opens that app's market page with campaign referrer parameters and
 * then closes. onCreate reads the extras and wires both buttons to this activity. onClick uses the
 * package that onCreate stored in the app field, so onCreate must run first. Either button
 * finishes the activity.
 */
package com.dalvonix.foodwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.foodwallpapers.util.AWLog;
import com.dalvonix.foodwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener {

	/**
	 * Package name from the "app" extra; onClick uses it both as the tracked event label and as
	 * the id in the market URL.
	 */
	private String app;
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker=GoogleAnalyticsTracker.getInstance();
		// requestWindowFeature has to be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.alertview);
		TextView titleView = (TextView) this.findViewById(R.id.title);
		ImageView iconView = (ImageView) this.findViewById(R.id.iconView);
		TextView message = (TextView) this.findViewById(R.id.message);
		View btn_cancel = this.findViewById(R.id.btn_cancel);
		View btn_ok = this.findViewById(R.id.btn_ok);
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		
		// Each value is read by key from the intent's bundle; a missing key gives null, which the
		// views and log lines below receive unchanged.
		Bundle bundle =this.getIntent().getExtras();
		app = bundle.getString("app");
		String app_version = bundle.getString("app_version");
		String app_icon = bundle.getString("app_icon");
		String title = bundle.getString("title");
		String description = bundle.getString("description");
		
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(title+"\n");
		AWLog.i(description+"\n");
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			tracker.trackEvent("Clicks","Open Market", app ,-1);
			StringBuffer sb = new StringBuffer(
					"http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			// The referrer value is percent-encoded in place (%3D for =, %26 for &) so the whole
			// utm string stays a single query parameter; it decodes to
			// utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp.
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3D" + "alertview")
					.append("%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			// Finishing right after startActivity removes the alert from the back stack, so
			// returning from the market does not show it again.
			finish();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
		
	}
		
}
