/*
 * Shows a small untitled dialog that recommends another app, filled from the launching intent's
 * extras "app", "app_version", "app_icon", "title" and "description". Cancel just closes it. OK
 * records an analytics click event, opens the app's market details page with a referrer naming
 * this app as the source, and then closes.
 */
package com.dalvonix.funnypics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Package id from the "app" extra, kept in a field so onClick can build the market link and
	 * the event label from it.
	 */
	private String app;;
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    tracker=GoogleAnalyticsTracker.getInstance();
	    // Must run before setContentView, because the platform rejects window features requested
	    // after content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.alertview);
	    final TextView titleView = (TextView) findViewById(R.id.title);
	    final ImageView iconView= (ImageView) findViewById(R.id.iconView);
	    final TextView message = (TextView) findViewById(R.id.message);
	    findViewById(R.id.btn_cancel).setOnClickListener(this);
	    findViewById(R.id.btn_ok).setOnClickListener(this);
	    // The launching intent is expected to carry these extras, since getExtras gives null when
	    // there are none.
	    Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		String app_version=extras.getString("app_version");
		String app_icon=extras.getString("app_icon");
		String title=extras.getString("title");
		String description=extras.getString("description");
		titleView.setText(title);
		message.setText(description);
		final Bitmap icon = DalvonixTools.readCategoryImage(this, app_icon);
		iconView.setImageBitmap(icon);
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(title+"\n");
		AWLog.i(description+"\n");
	}
	/**
	 * 监听器方法
	 * 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks","Open Market",app,-1);
			StringBuffer marketUrl = new StringBuffer();
			marketUrl.append("http://market.android.com/details?id=");
			marketUrl.append(app);
			// The referrer value has its = and & percent-encoded (%3D, %26) so they stay inside
			// the one referrer parameter. With APPNAME "WallpaperBox" it decodes to
			// utm_source=WallpaperBox&utm_medium=alertview&utm_campaign=recommendapp.
			marketUrl.append("&referrer=");
			marketUrl.append("utm_source%3D").append(DalvonixApp.APPNAME);
			marketUrl.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(marketUrl.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			finish();
			break;
		}
	}
}
