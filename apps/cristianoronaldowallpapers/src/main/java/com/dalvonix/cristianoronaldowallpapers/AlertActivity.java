/*
 * Shows a title-less dialog-style screen that recommends another app, using the app id, icon,
 * title and description passed as intent extras. Cancel just closes it. OK records an analytics
 * event, opens the recommended app's store page with campaign parameters in the referrer, and then
 * closes.
 */
package com.dalvonix.cristianoronaldowallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {
	/**
	 * Package id of the recommended app. It is read from the "app" extra in onCreate and later
	 * appended to the store URL in onClick.
	 */
	private String app;
	GoogleAnalyticsTracker tracker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        tracker = GoogleAnalyticsTracker.getInstance();
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.alertview);
        TextView titleView = (TextView)this.findViewById(R.id.title);
        ImageView iconView = (ImageView)this.findViewById(R.id.iconView);
        TextView message = (TextView)this.findViewById(R.id.message);
        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
        this.findViewById(R.id.btn_ok).setOnClickListener(this);
        
        // Every value comes from the launching intent by key, so that intent must carry these
        // extras.
        Bundle extras = getIntent().getExtras();
        app = extras.getString("app");
        String app_version = extras.getString("app_version");
        String app_icon = extras.getString("app_icon");
        String title = extras.getString("title");
        String description = extras.getString("description");
        
        titleView.setText(title);
        message.setText(description);
        iconView.setImageBitmap(DalvonixTools.readCategoryImage(this, app_icon));
        AWLog.i(app + "\n");
        AWLog.i(app_version + "\n");
        AWLog.i(app_icon + "\n");
        AWLog.i(title + "\n");
        AWLog.i(description + "\n");
    }

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_cancel :
				finish();
				break;
			case R.id.btn_ok :
				tracker.trackEvent("Clicks", "Open Market" ,app , -1);
				// The referrer value is percent-encoded (%3D is '=' and %26 is '&'). It decodes to
				// utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp but travels
				// as the single referrer parameter.
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(app);
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
		        Uri uri = Uri.parse(sb.toString()); 
		        Intent it = new Intent( Intent.ACTION_VIEW, uri ); 
		        startActivity(it);
		        // The dialog is closed right after the store page is launched, so pressing back
		        // does not return to it.
		        finish();
		        break;
		}
		
	}
}
