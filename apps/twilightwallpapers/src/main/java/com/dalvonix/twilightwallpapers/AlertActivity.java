/*
 * Shows a title-less prompt recommending another app, filled from the launching Intent's extras
 * "app", "title", "description" and "app_icon". The OK button records a "Clicks"/"Open Market"
 * analytics event and opens the store listing for the package named in "app"; Cancel only closes
 * the prompt.
 */
package com.dalvonix.twilightwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener{
	private String app;
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// requestWindowFeature must come before setContentView, because the platform throws once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView titleView=(TextView)findViewById(R.id.title);
		ImageView iconView=(ImageView)findViewById(R.id.iconView);
		TextView message=(TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		Bundle extras=this.getIntent().getExtras();
		app=extras.getString("app");
		String app_version=extras.getString("app_version");
		String app_icon=extras.getString("app_icon");
		String title=extras.getString("title");
		String description=extras.getString("description");		
		titleView.setText(title);
		message.setText(description);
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
			case R.id.btn_ok:
				this.tracker.trackEvent("Clicks",
		                "Open Market",
		                this.app,
		                -1);
				StringBuffer sb = new StringBuffer();
				// The referrer value is percent-encoded (%3D for '=', %26 for '&'), so the store
				// receives utm_source, utm_medium and utm_campaign as one referrer parameter;
				// APPNAME has its spaces stripped in DalvonixApp.onCreate.
				sb.append("http://market.android.com/details?id=");
				sb.append(this.app);
				sb.append("&referrer=");
				sb.append("utm_source%3D");
				sb.append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
			    Intent it = new Intent(Intent.ACTION_VIEW, uri);
			    this.startActivity(it);
				// The prompt closes right after launching the store, so returning does not show it
				// again.
				this.finish();
				break;
			case R.id.btn_cancel:
				this.finish();
				break;
		}
	}
}
