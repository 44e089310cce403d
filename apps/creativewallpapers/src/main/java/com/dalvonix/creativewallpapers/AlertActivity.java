/*
 * Shows a recommendation dialog for another app, with its title, description and icon taken from
 * the starting intent's extras. On confirm it records an analytics event and opens that app's
 * store page. The "app" extra is kept in a field because onClick needs it after onCreate returns.
 */
package com.dalvonix.creativewallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener {
	/**
	 * Shared tracker singleton, used only when the confirm button is pressed.
	 */
	GoogleAnalyticsTracker tracker;
	private String app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		
		// Must run before setContentView, because the platform rejects window features requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		
		TextView titleView=(TextView)findViewById(R.id.title);
		ImageView iconView=(ImageView)findViewById(R.id.iconView);
		TextView message=(TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		Bundle bundle=this.getIntent().getExtras();
		app=bundle.getString("app");
		String app_version=bundle.getString("app_version");
		String app_icon=bundle.getString("app_icon");
		String title=bundle.getString("title");
		String description=bundle.getString("description");
		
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
		switch(v.getId()){
		case R.id.btn_cancel:
			finish();;
			break;
		case R.id.btn_ok://open android market
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			// The referrer value is percent-encoded (%3D for '=', %26 for '&') so the store URL
			// keeps it as one parameter that carries utm_source, utm_medium and utm_campaign.
			StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
			// Closes the dialog once the viewer is launched, so it is not left behind the store
			// page.
			finish();
			break;
		}
	}
}
