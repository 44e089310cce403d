/*
 * Shows a dialog-style screen that recommends another app, filled with the title, description and
 * icon from the launching intent's extras, and logs each extra. Cancel only closes the screen. OK
 * records an analytics click event, opens the app's store page with campaign referrer parameters,
 * then closes.
 */
package com.dalvonix.funnycatwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity
	extends Activity 
	implements View.OnClickListener{

	/**
	 * Package id from the "app" extra, kept so onClick can use it for both the store link and the
	 * event label.
	 */
	private String app;
	GoogleAnalyticsTracker tracker ;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView title = (TextView)findViewById(R.id.title);
		
		
		ImageView iconView = (ImageView)findViewById(R.id.iconView);
		TextView message = (TextView)findViewById(R.id.message);
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// The launching intent must carry extras. The keys read below are app, app_version,
		// app_icon, title and description.
		Bundle extras = this.getIntent().getExtras();

	    String app = extras.getString("app");
	    String app_version = extras.getString("app_version");
	    String app_icon = extras.getString("app_icon");
	    String app_title = extras.getString("title");
	    String app_description = extras.getString("description");

			this.app = app;
	    title.setText( app_title );
	    message.setText( app_description );

	    iconView.setImageBitmap( DalvonixTools.readCategoryImage(this, app_icon ));
	    
	    AWLog.i(app +"\n");
	    AWLog.i(app_version+"\n");
	    AWLog.i(app_icon+"\n");
	    AWLog.i(app_title+"\n");
	    AWLog.i(app_description+"\n");

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			// The referrer value is percent-encoded so its inner = and & signs stay inside one
			// referrer parameter. With APPNAME WallpaperBox it decodes to
			// utm_source=WallpaperBox&utm_medium=alertview&utm_campaign=recommendapp.
			StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
			sb.append(app);
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri = Uri.parse(sb.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			finish();
			default:
				break;
		}
		
	}

}
