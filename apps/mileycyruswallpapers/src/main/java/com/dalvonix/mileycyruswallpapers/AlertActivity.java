/*
 * Shows a title-less, dialog-style screen that recommends another app, filled from the launching
 * intent's extras "app", "app_version", "app_icon", "title" and "description". Cancel just closes
 * it. OK records a tracker event, opens the market details page for the package in "app" with a
 * referrer query, and then closes.
 */
package com.dalvonix.mileycyruswallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{
	/**
	 * Holds the package id read in onCreate, because onClick needs it later for both the market
	 * link and the tracker label.
	 */
	private String app;
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// This has to run before setContentView, since window features cannot be requested once
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String title = extras.getString("title");
		String description = extras.getString("description");
		titleView.setText(title);
		message.setText(description);
		// The icon extra is passed to DalvonixTools.readCategoryImage as it is, and that method
		// decides where the bitmap comes from.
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
			// The referrer value is percent-encoded (%3D is '=', %26 is '&') so the whole utm
			// string stays one query parameter; APPNAME has had its spaces removed in
			// DalvonixApp.onCreate.
			StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			sb.append("utm_source%3D" + DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			// Closing after startActivity means the recommendation does not reappear when the user
			// comes back from the market page.
			finish();

			break;
		default:
			break;
		}
	}
}
