/*
 * Shows a recommendation dialog whose title, description and icon come from the launching intent's
 * extras. On OK it logs an analytics event and opens the recommended package's market page with a
 * campaign referrer, then closes. Cancel just closes. The package id read in onCreate is kept in a
 * field so onClick can build the link.
 */
package com.dalvonix.quoteswallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Shows a recommended app and opens its market page on confirmation.
 */
public class AlertActivity extends Activity implements
		android.view.View.OnClickListener {
	GoogleAnalyticsTracker tracker;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		// initialize ui react elements
		TextView title = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// Expects the launching intent to carry extras under these keys.
		Bundle b = this.getIntent().getExtras();
		app = b.getString("app");
		String app_version = b.getString("app_version");
		String app_icon = b.getString("app_icon");
		String txttitle = b.getString("title");
		String description = b.getString("description");
		title.setText(txttitle);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
	
		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(txttitle + "\n");
		AWLog.i(description + "\n");
		
	}

	/**
	 * Set in onCreate and read in onClick as the market id and the event label.
	 */
	private String app;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel: {
			finish();
			break;
		}
		case R.id.btn_ok: {
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			StringBuffer sb = new StringBuffer("http://market.android.com/details?id=")	;
			sb.append( app );
			// The referrer value is percent-encoded (%3D for =, %26 for &), so its utm pairs stay
			// inside the one referrer parameter instead of becoming separate query parameters.
			sb.append("&referrer=");
			sb.append("utm_source%3D") .append(DalvonixApp.APPNAME);
	    	sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
	    
			Uri uri = Uri
			.parse(sb.toString());
			
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			
			// Closing after launching means returning from the market does not show this dialog
			// again.
			finish();
			break;
		}
		default:
			break;
		}
	}
}
