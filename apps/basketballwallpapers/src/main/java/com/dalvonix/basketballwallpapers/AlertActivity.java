/*
 * Shows a title-less recommendation screen filled from the starting intent's extras (title,
 * description, icon). Confirm logs an analytics event, opens the recommended package's store page
 * with campaign referrer parameters and closes the screen; cancel only closes it. The package name
 * is kept in a field because onClick needs it after onCreate has returned.
 */
package com.dalvonix.basketballwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener{
	
	private String app;
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// The window feature must be requested before setContentView, or the platform rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		
		TextView title = (TextView)findViewById(R.id.title);
		ImageView iconView = (ImageView)findViewById(R.id.iconView);
		TextView message = (TextView)findViewById(R.id.message);
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The starting intent must carry an extras bundle; without one b is null and the reads
		// below throw.
		Bundle b = this.getIntent().getExtras();
		app = b.getString("app");
		String app_version = b.getString("app_version");
		String app_icon = b.getString("app_icon");
		String title_t = b.getString("title");
		String description = b.getString("description");
		
		title.setText(title_t);
		message.setText(description);
		Bitmap iconImage = DalvonixTools.readCategoryImage(this, app_icon);
		iconView.setImageBitmap(iconImage);
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(title_t+"\n");
		AWLog.i(description+"\n");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_ok:{
				tracker.trackEvent("Clicks", // Category
						   "Open Market",  // Action
						   app, 		   // Label
						   -1);      // Value
				// The referrer value is percent-encoded so the store receives a single referrer
				// parameter that decodes to
				// utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp.
				StringBuffer uri = new StringBuffer("http://market.android.com/details?id=");
				uri.append(app);
				uri.append("&referrer=");
				uri.append("utm_source%3D").append(DalvonixApp.APPNAME);
				uri.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri guoguoUri = Uri.parse(uri.toString());
				Intent i = new Intent(Intent.ACTION_VIEW, guoguoUri);
		       	startActivity(i);
				this.finish();
			}break;
			case R.id.btn_cancel:{
				this.finish();
			}break;
		}
	}
}
