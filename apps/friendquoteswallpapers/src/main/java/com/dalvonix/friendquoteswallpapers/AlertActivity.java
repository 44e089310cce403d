/*
 * Shows a title-less prompt that recommends another app, filled from the launching intent's
 * extras: a title, a description and an icon image loaded through DalvonixTools. The package id
 * from the extras is kept in a field so the click handler can use it. Cancel just closes the
 * screen. OK logs an analytics click, opens the app's market details page with a campaign
 * referrer, and then closes.
 */
package com.dalvonix.friendquoteswallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.friendquoteswallpapers.util.AWLog;
import com.dalvonix.friendquoteswallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	private String app;
	
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Must run before setContentView, because window features cannot be requested once the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView tv_title = (TextView)findViewById(R.id.title);
		
		ImageView iv_icon = (ImageView)findViewById(R.id.iconView);
		TextView tv_message = (TextView)findViewById(R.id.message);
		
		View btn_cancel = findViewById(R.id.btn_cancel);
		
		btn_cancel.setOnClickListener(this);
		
		View btn_ok = findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		Bundle bd = getIntent().getExtras();
		app = bd.getString("app");
		String app_version = bd.getString("app_version");
		
		String app_icon = bd.getString("app_icon");
		
		
		String title = bd.getString("title");
		String description = bd.getString("description");
		tv_title.setText(title);
		tv_message.setText(description);
		
		iv_icon.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		
		AWLog.i( app + "\n");
		AWLog.i( app_version + "\n");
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
			tracker.trackEvent(
			        "Clicks",  // Category
			        "Open Market",  // Action
			        app,  // Label
			        -1);       // Value
			// The referrer value is percent-encoded (%3D for =, %26 for &) so its three utm pairs
			// stay inside one referrer parameter, e.g.
			// id=<app>&referrer=utm_source%3D<APPNAME>%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp.
			StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
			sb.append(app).append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26");
			sb.append("utm_medium%3D").append("alertview").append("%26");
			sb.append("utm_campaign%3D").append("recommendapp");
			
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			// Closing after the viewer starts keeps this prompt off the back stack.
			finish();
			break;

		default:
			break;
		}
	}

}
