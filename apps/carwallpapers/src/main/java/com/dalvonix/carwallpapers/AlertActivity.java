/*
 * Shows a dialog-style screen that recommends another app. Its title, description and icon come
 * from the launching intent's extras. Cancel only closes the screen. OK records an analytics click
 * event, opens the app's listing page with a campaign referrer attached, and then closes the
 * screen.
 */
package com.dalvonix.carwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	/**
	 * Package id read from the "app" extra in onCreate. onClick uses it as both the analytics
	 * label and the listing id, so onCreate must have run first.
	 */
	private String app;
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// The platform requires window features to be requested before setContentView; calling it
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		
		TextView title = (TextView) this.findViewById(R.id.title);
		ImageView iconView = (ImageView) this.findViewById(R.id.iconView);
		TextView message = (TextView) this.findViewById(R.id.message);
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The sender must put the string extras "app", "app_version", "app_icon", "title" and
		// "description"; a key that is absent reads back as null.
		Bundle bundle = getIntent().getExtras();
		app = bundle.getString("app");
		String app_version = bundle.getString("app_version");
		String app_icon = bundle.getString("app_icon");
		String app_title = bundle.getString("title");
		String app_description = bundle.getString("description");
		
		title.setText(app_title);
		message.setText(app_description);
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(app_title+"\n");
		AWLog.i(app_description+"\n");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_cancel:
			this.finish();
			break;
		case R.id.btn_ok:			
			tracker.trackEvent("Clicks","Open Market",app,-1);
			
			// The referrer value is percent-encoded so all three utm pairs stay inside the single
			// referrer parameter. With APPNAME "WallpaperBox" it decodes to
			// utm_source=WallpaperBox&utm_medium=alertview&utm_campaign=recommendapp.
			StringBuffer sb=new StringBuffer();
			sb.append("http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			
			Uri uri = Uri.parse(sb.toString()); 
			Intent it = new Intent(Intent.ACTION_VIEW, uri); 
			startActivity(it);
			// Finishing after startActivity removes the alert, so Back from the listing does not
			// return to it.
			this.finish();
			break;
		}

	}
}
