/*
 * Shows a recommendation dialog for another app, filled from the launching intent's extras, and on
 * confirm logs an analytics event and opens that app's store listing. onCreate binds the title,
 * description and icon to the layout and keeps the package id in a field, which onClick needs for
 * both the event label and the listing address. Cancel only closes the screen; OK closes it after
 * starting the store view.
 */
package com.dalvonix.festivalwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.festivalwallpapers.util.AWLog;
import com.dalvonix.festivalwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Package id of the recommended app, set in onCreate; onClick reads it, so both buttons depend
	 * on onCreate having run with an "app" extra.
	 */
	private String app;
	GoogleAnalyticsTracker tracker;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = GoogleAnalyticsTracker.getInstance();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);
        TextView titleView = (TextView) findViewById(R.id.title);
        ImageView iconView = (ImageView) findViewById(R.id.iconView);
        TextView  message = (TextView) findViewById(R.id.message);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        // getExtras() is null when the intent carries no extras, so the launcher must always
        // supply a bundle; keys missing from it just give null strings.
        Bundle b = getIntent().getExtras();
        String app = b.getString("app");
        String app_version = b.getString("app_version");
        String app_icon = b.getString("app_icon");
        String title = b.getString("title");
        String description = b.getString("description");
        this.app=app;
        titleView.setText(title);
        message.setText(description);
        iconView.setImageBitmap(DalvonixTools.readCategoryImage(this,app_icon));
        
        AWLog.i(app+"\n");
        AWLog.i(app_version+"\n");
        AWLog.i(app_icon+"\n");
        AWLog.i(title+"\n");
        AWLog.i(description+"\n");
    }
    
    public void onClick(View view) {
    	switch(view.getId()){
    		case R.id.btn_cancel:{
    			finish();
    		}break;
    		case R.id.btn_ok:{
    			tracker.trackEvent("Clicks", // Category
    					"Open Market", // Action
    					app, // Label
    					-1); // Value
    			// The referrer value is itself URL-encoded (%3D for '=', %26 for '&'), so the
    			// store sees one referrer parameter holding utm_source, utm_medium and
    			// utm_campaign rather than three separate query parameters; e.g. APPNAME
    			// "WallpaperBox" gives
    			// referrer=utm_source%3DWallpaperBox%26utm_medium%3Dalertview...
    			StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
    			sb.append(app);
    			sb.append("&referrer=");
    			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
    			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
    			
    			Uri uri =Uri.parse(sb.toString());
    			Intent it =new Intent(Intent.ACTION_VIEW,uri);   
    			startActivity(it);
    			// Finishing after startActivity keeps the dialog from reappearing when the user
    			// comes back from the store.
    			finish();
    		}break;
    	}
    }
}
