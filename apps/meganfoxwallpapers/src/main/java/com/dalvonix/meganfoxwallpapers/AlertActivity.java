/*
 * Shows a title-less dialog that recommends one other app. onCreate reads the app id, version,
 * icon name, title and description from the launching intent's extras, puts the title, description
 * and icon into the alertview layout, and logs all five values. The app id is kept in a field
 * because onClick needs it later. Cancel only closes the screen. OK records an analytics click
 * event, opens the app's store details page through an ACTION_VIEW intent whose referrer names
 * this app, and then closes.
 */
package com.dalvonix.meganfoxwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * 
 * @describe 推荐Dialog
 */
public class AlertActivity  extends Activity implements View.OnClickListener{
	GoogleAnalyticsTracker tracker;
	private String app;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
        // requestWindowFeature has to run before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);
        TextView titleView=(TextView)this.findViewById(R.id.title);
        ImageView iconView=(ImageView)this.findViewById(R.id.iconView);
        TextView message=(TextView)this.findViewById(R.id.message);
        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
        this.findViewById(R.id.btn_ok).setOnClickListener(this);
        // The intent must carry extras. getString returns null for any absent key, which then
        // shows as empty text or is logged as the word null.
        Bundle extra=this.getIntent().getExtras();
        app=extra.getString("app");
        String app_version=extra.getString("app_version");
        String app_icon=extra.getString("app_icon");
        String title=extra.getString("title");
        String description=extra.getString("description");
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
		switch(v.getId())
		{
		case R.id.btn_cancel:
			this.finish();
			break;
		case R.id.btn_ok:
			//统计用户点击应用下载Android Market次数
			tracker.trackEvent("Clicks", "Open Market",app, -1);
		 	// The referrer value is percent-encoded (%3D for =, %26 for &) so the whole utm string
		 	// stays a single referrer parameter. With APPNAME WallpaperBox it reads
		 	// utm_source%3DWallpaperBox%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp,
		 	// and APPNAME is inserted without encoding.
		 	StringBuffer str = new StringBuffer();
			str.append("http://market.android.com/details?id=").append(app).
			append("&referrer=");
			str.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri mUri = Uri.parse(str.toString());
			Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			this.startActivity(mIntent);
			this.finish();
			break;
		}
		
	}
}
