/*
 * Shows a dialog-style screen recommending another app, filled from the extras of the intent that
 * started it. OK records an analytics click event, opens the app's store details page with
 * percent-encoded campaign parameters as its referrer, and closes the screen. Cancel only closes
 * it.
 */
package com.dalvonix.eminemwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener {
	/**
	 * Package id from the "app" extra, kept so onClick can build the store link and label the
	 * analytics event with it.
	 */
	private String app;
	 GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker  = GoogleAnalyticsTracker.getInstance();
		
		// Window features must be requested before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView title = (TextView)findViewById(R.id.title);
		ImageView iconView = (ImageView)findViewById(R.id.iconView);
		TextView message = (TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The starting intent must carry extras. Without them getExtras returns null and the next
		// line throws a NullPointerException.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String _title = extras.getString("title");
		String description = extras.getString("description");
		
		title.setText(_title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(_title+"\n");
		AWLog.i(description+"\n");
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The event value is fixed at -1. The event is identified only by its category, action
			// and the app id label.
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			// Market link for the recommended app, tagged with referrer parameters
			StringBuffer sb = new StringBuffer();
			sb.append("http://market.android.com/details?id=");
			sb.append(app);
			// The referrer value is percent-encoded (%3D, %26), so it stays one query parameter.
			// With APPNAME "WallpaperBox" it decodes to
			// utm_source=WallpaperBox&utm_medium=alertview&utm_campaign=recommendapp.
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			// Finishing after launching the store means going back does not show this alert again.
			finish();
			
			break;
		case R.id.btn_cancel:
			finish();
			break;

		default:
			break;
		}
	}
}
