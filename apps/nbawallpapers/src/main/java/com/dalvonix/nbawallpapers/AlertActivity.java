/*
 * Shows a dialog-style screen that recommends another app, filled from the launching intent's
 * extras: app, app_version, app_icon, title and description. The app value is kept in a field
 * because onClick needs it after onCreate. Cancel just closes the screen. OK records an analytics
 * event, opens the market details page for that package with a referrer attached, and then closes
 * the screen.
 */
package com.dalvonix.nbawallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener {
	private String app;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// 不显示标题条
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);

		TextView titleView = (TextView) findViewById(R.id.title);

		ImageView iconView = (ImageView) findViewById(R.id.iconView);

		TextView message = (TextView) findViewById(R.id.message);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// 解析接收到的相关数据
		Bundle extras = getIntent().getExtras();

		// The launching intent must carry extras, because getExtras returns null when there are
		// none and this line would then throw.
		app = extras.getString("app");
		String app_version = extras.getString("app_version");
		String app_icon = extras.getString("app_icon");
		String title = extras.getString("title");
		String description = extras.getString("description");

		// 设置回显内容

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
		case R.id.btn_cancel:
			finish();
			break;

		case R.id.btn_ok:
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			// The referrer value is percent-encoded so its = and & stay inside one referrer
			// parameter. For app "a.b" and APPNAME "NBAWallpapers" the URL ends in
			// id=a.b&referrer=utm_source%3DNBAWallpapers%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp.
			StringBuffer sb = new StringBuffer(
					"http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME)
					.append(
							"%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

			Uri uri = Uri.parse(sb.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

			// Closing after starting the market intent keeps this screen from reappearing when the
			// user comes back.
			finish();
			break;
		}

	}
}
