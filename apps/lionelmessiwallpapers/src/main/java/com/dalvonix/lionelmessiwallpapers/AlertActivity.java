/*
 * Shows a dialog-style screen that recommends another app, with its text and icon taken from the
 * launching Intent's extras. The package id read in onCreate is kept in a field so that onClick
 * can build the store link and the analytics label. Confirming logs the click, opens the store
 * details page with a referrer tag and closes the screen. Cancelling just closes it.
 */
package com.dalvonix.lionelmessiwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{
    /**
     * Package id of the recommended app, set in onCreate and read by onClick for both the store
     * link and the tracked event label.
     */
    private String app;
    GoogleAnalyticsTracker tracker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = GoogleAnalyticsTracker.getInstance();
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);
        TextView tvt = (TextView) findViewById(R.id.title);
        ImageView iconView = (ImageView) findViewById(R.id.iconView);
        TextView tmsg = (TextView) findViewById(R.id.message);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        // Expects extras under the keys app, app_version, app_icon, title and description. A key
        // that is absent yields null, which is shown or logged as is.
        Bundle bundle = getIntent().getExtras();
        app = bundle.getString("app");
        String app_version = bundle.getString("app_version");
        String app_icon = bundle.getString("app_icon");
        String title = bundle.getString("title");
        String description = bundle.getString("description");
        tvt.setText(title);
        tmsg.setText(description);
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
            tracker.trackEvent("Clicks","Open Market", app, -1);
            StringBuffer bufURL = new StringBuffer();
            bufURL.append("http://market.android.com/details?id=").append(app);
            // The referrer value is percent-encoded (%3D for '=', %26 for '&'), so the source,
            // medium and campaign pairs stay inside the single referrer parameter instead of
            // becoming separate query parameters.
            bufURL.append("&referrer=");
            bufURL.append("utm_source%3D").append(DalvonixApp.APPNAME); //应用程序名称 （必须）
            bufURL.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");     //广告类型 
            Uri uri = Uri.parse(bufURL.toString());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            finish();
            break;
        }
    }

}
