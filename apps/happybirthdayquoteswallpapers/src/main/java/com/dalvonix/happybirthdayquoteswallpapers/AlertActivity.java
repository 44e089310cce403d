/*
 * Shows a title-less dialog screen recommending another app, filled from the launching intent's
 * extras app, app_version, app_icon, title and description. Cancel just closes it. OK records an
 * analytics click, opens that app's store details page with campaign referrer data, then closes.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{
	/**
	 * Package id of the recommended app, kept from onCreate so onClick can put it into the store
	 * link.
	 */
	private String app;
	GoogleAnalyticsTracker tracker;
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        tracker = GoogleAnalyticsTracker.getInstance();
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.alertview);
	 
	        TextView titleView = (TextView)findViewById(R.id.title);
	        ImageView iconView = (ImageView)findViewById(R.id.iconView);
	        TextView message = (TextView)findViewById(R.id.message);
	        findViewById(R.id.btn_cancel).setOnClickListener(this);
	        findViewById(R.id.btn_ok).setOnClickListener(this);
	        
	        // The launching intent must carry extras; without them b is null and the getString
	        // calls fail.
	        Bundle b = getIntent().getExtras();
	        app = b.getString("app");
	        String app_version = b.getString("app_version");
	        String app_icon = b.getString("app_icon");
	        String title = b.getString("title");
	        String description = b.getString("description");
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
			finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks","Open Market", app, -1);
			// The referrer value is percent-encoded (%3D for =, %26 for &) so its utm pairs stay
			// inside the single referrer parameter, e.g.
			// utm_source%3DMyApp%26utm_medium%3Dalertview and so on.
			StringBuffer sb = new StringBuffer("http://market.android.com/details?id="); 
			sb.append(app); 
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME); 
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		this.startActivity(intent);
    		finish();
			break;
		}
		
	}

}
