/*
 * Shows a recommended-app dialog whose title, description and icon come from the launching
 * Intent's extras, then either closes or opens that app's store details page. onCreate reads the
 * extras and fills the views, and onClick handles the two buttons; the ok path records an
 * analytics event before it starts the store Intent.
 */
package com.dalvonix.lilwaynewallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener {

	private String app;
	
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView title = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The extras are expected to carry app, title, description and app_icon. app is kept in a
		// field because onClick needs it later for both the event label and the store link.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String app_title = extras.getString("title");
		String app_description = extras.getString("description");
		
		title.setText(app_title);
		message.setText(app_description);
		// app_icon is handed to DalvonixTools.readCategoryImage, which supplies the bitmap shown
		// in the dialog.
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));

		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(app_title + "\n");
		AWLog.i(app_description + "\n");
	
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			
			tracker.trackEvent(
					"Clicks",  // Category
					"Open Market",  // Action
					app,       // Label
					-1);           // Value
			
			// The referrer value is itself percent-encoded (%3D for =, %26 for &), so its utm
			// pairs stay inside one referrer parameter. With APPNAME MyApp, it reads
			// utm_source%3DMyApp%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp.
			StringBuffer sb = new StringBuffer();
			sb.append("http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			//utm_source%3D[APP_NAME]%26utm_medium%3D[SOURCE]%26utm_campaign%3D[ITEM_IDENTIFIER]
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			
			// The dialog finishes after handing off to the store, so returning from the store does
			// not show it again.
			finish();
			
			break;
		}
	}

}
