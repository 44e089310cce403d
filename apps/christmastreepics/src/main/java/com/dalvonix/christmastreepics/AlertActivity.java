/*
 * Shows a recommendation dialog for another app, filled from the launching intent's extras: a
 * title, a description and an icon bitmap loaded through DalvonixTools.readCategoryImage. The
 * package id from the "app" extra is kept in a field because onClick needs it after onCreate has
 * returned. Cancel only closes the activity. OK records an analytics event, opens the market
 * listing for that package and then closes.
 */
package com.dalvonix.christmastreepics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{

    private String app;
    GoogleAnalyticsTracker tracker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        tracker = GoogleAnalyticsTracker.getInstance();
        
        // This has to come before setContentView, because requesting a window feature after
        // content is set makes the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);
        TextView title = (TextView) findViewById(R.id.title);
        ImageView iconView=(ImageView) findViewById(R.id.iconView);
        TextView description =(TextView) findViewById(R.id.message);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        
        Bundle extras=this.getIntent().getExtras();
        app=extras.getString("app");
        String app_version=extras.getString("app_version");
        String app_icon=extras.getString("app_icon");
        String app_title=extras.getString("title");
        String app_description=extras.getString("description");
        title.setText(app_title);
        description.setText(app_description);
        iconView.setImageBitmap(DalvonixTools.readCategoryImage(this,app_icon));
        
        AWLog.i(app+"\n");
        AWLog.i(app_version+"\n");
        AWLog.i(app_icon+"\n");
        AWLog.i(app_title+"\n");
        AWLog.i(app_description+"\n");
    }

    @Override
    public void onClick(View v) { 
    	switch (v.getId()) {
    	case R.id.btn_cancel:
    		this.finish();
    		break;
    	case R.id.btn_ok:
    		// Usage tracker
        	tracker.trackEvent("Clicks", "Open Market", app, -1);
    		StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
	        sb.append(app);
	        // The referrer value is percent-encoded (%3D for =, %26 for &) so the market URL sees
	        // it as a single referrer parameter. It decodes to
	        // utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp. APPNAME has
	        // already had its spaces removed in DalvonixApp.onCreate.
	        sb.append("&referrer=");
	        sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
	        sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");   
        	Uri uri=Uri.parse(sb.toString());
        	Intent itt=new Intent(Intent.ACTION_VIEW,uri);
        	this.startActivity(itt);
        	// Finishing right after startActivity keeps the dialog off the back stack when the
        	// user comes back.
        	finish();
    		break;
    	}
    }
    
}
