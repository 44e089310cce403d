/*
 * Shows a title-less prompt recommending another app, filled from the launching Intent's extras.
 * onCreate keeps only the app id in a field, because onClick needs it later. Cancel closes the
 * screen. OK records a "Clicks"/"Open Market" event, opens that app's store page with campaign
 * referrer data, and then closes.
 */
package com.dalvonix.graffitiwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{
	GoogleAnalyticsTracker tracker;
	private String app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  	tracker = GoogleAnalyticsTracker.getInstance();
		// The window feature has to be requested before setContentView, because the framework
		// rejects feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	 	setContentView(R.layout.alertview);
	 	TextView titleView = (TextView)findViewById(R.id.title);
	 	ImageView iconView = (ImageView)findViewById(R.id.iconView);
	 	TextView message = (TextView)findViewById(R.id.message);
	 	findViewById(R.id.btn_cancel).setOnClickListener(this);
	 	findViewById(R.id.btn_ok).setOnClickListener(this);
	 	Bundle extras = getIntent().getExtras();
	 	// The values come from the extras "app", "app_version", "app_icon", "title" and
	 	// "description". Only app outlives onCreate, and app_version is only logged.
	 	app = extras.getString("app");
	 	String app_version = extras.getString("app_version"); 
	 	String app_icon = extras.getString("app_icon");
	 	String title= extras.getString("title");
	 	String description= extras.getString("description");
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
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks",  // Category
	                   "Open Market",  // Action
	                   app,  // Label
	                   -1);           // Value	
			StringBuffer sb = new StringBuffer();
			// The referrer value is percent-encoded so its inner = and & stay inside one referrer
			// parameter. For app "a.b" the link reads "...details?id=a.b&referrer=utm_source%3D" +
			// APPNAME + "%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp".
			sb.append("http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			finish();
			break;
		default:
			break;
		}
	}


}
