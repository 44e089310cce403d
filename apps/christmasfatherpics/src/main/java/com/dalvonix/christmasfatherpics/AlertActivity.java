/*
 * Shows a recommendation dialog whose title, icon and description come from the launching intent's
 * extras. Cancel just closes it. OK records an analytics click event for the recommended package,
 * opens its market page with a campaign referrer, then closes the dialog.
 */
package com.dalvonix.christmasfatherpics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

	private String app;
	GoogleAnalyticsTracker tracker;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// The no-title feature must be requested before setContentView; requesting it after
		// content is set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		TextView title = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.iconView);
		TextView message = (TextView) findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// getExtras is null when the intent carries no extras, so the caller must always supply
		// them or the next line fails.
		Bundle extras = getIntent().getExtras();
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String app_title = extras.getString("title");
		String description = extras.getString("description");
		title.setText(app_title);
		message.setText(description);
		// The icon string is passed to DalvonixTools.readCategoryImage, which turns it into the
		// bitmap shown.
		iconView.setImageBitmap(DalvonixTools
				.readCategoryImage(this, app_icon));

		AWLog.i(app + "\n");
		AWLog.i(app_version + "\n");
		AWLog.i(app_icon + "\n");
		AWLog.i(app_title + "\n");
		AWLog.i(description + "\n");

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks", "Open Market", this.app, -1);
			String url = "http://market.android.com/details?id=" + this.app;
			StringBuffer sbUrl = new StringBuffer(url);
			sbUrl.append("&referrer=");
			sbUrl.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sbUrl
					.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sbUrl.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			finish();
			break;
		}

	}

}
