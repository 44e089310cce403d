/*
 * Shows a dialog-like screen that recommends another app, filled from the launching intent's
 * string extras "app", "app_version", "app_icon", "title" and "description". Cancel only closes
 * the screen. OK logs an analytics event, opens the store details page for the package held in
 * "app", and then closes the screen.
 */
package com.dalvonix.lovequoteswallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements OnClickListener{
	
	/**
	 * Package id read from the "app" extra in onCreate. onClick reuses it as both the analytics
	 * event label and the store page id.
	 */
	private String app;
	
	GoogleAnalyticsTracker tracker;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        tracker = GoogleAnalyticsTracker.getInstance();
        
        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);
        
        
        TextView titleView = (TextView) this.findViewById(R.id.title);
        ImageView iconView = (ImageView) this.findViewById(R.id.iconView);
        TextView message = (TextView) this.findViewById(R.id.message);
        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
        this.findViewById(R.id.btn_ok).setOnClickListener(this);
        
        // The launching intent must carry extras. With none, getExtras returns null and the next
        // line throws.
        Bundle extras = getIntent().getExtras();    	
    	
        app = extras.getString("app");
        String app_version = extras.getString("app_version");
        String app_icon = extras.getString("app_icon");
        String title = extras.getString("title");
        String description = extras.getString("description");
        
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
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.btn_cancel:	
			   	finish();
			   	break;
			   	
			case R.id.btn_ok:
				
				// Sends category "Clicks", action "Open Market" and the package id as the label,
				// with -1 passed as the event value.
				tracker.trackEvent("Clicks",  //Category
	                               "Open Market", //Action
	                               app, //label
	                               -1); //value
				
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(app);
				sb.append("&referrer=");
				// The referrer value is itself percent-encoded (%3D for "=", %26 for "&") so that
				// its three parts travel as a single parameter. It decodes to
				// utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp, and APPNAME
				// is the space-free name set in DalvonixApp.onCreate.
				sb.append("utm_source%3D" + DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				
				Uri uri = Uri.parse(sb.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
			   	// Closes the alert right after the store page has been requested, so the alert
			   	// does not stay open beneath it.
			   	finish();
				
			   	break;
		}
		
	}

}
