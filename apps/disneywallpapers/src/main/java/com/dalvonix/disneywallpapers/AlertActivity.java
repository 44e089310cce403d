/*
 * Shows a recommendation screen for another app, filled from the launching intent's extras, and
 * either closes or sends the user to that app's store details page. onCreate reads the package id
 * into the app field, and onClick later reuses it both as the analytics event label and as the id
 * in the store link.
 */
package com.dalvonix.disneywallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener
{
    /**
     * Package id from the "app" extra; set in onCreate and read only in onClick.
     */
    private String app;
    
    GoogleAnalyticsTracker tracker;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tracker = GoogleAnalyticsTracker.getInstance();

        // Window features must be requested before setContentView adds content, otherwise the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);

        TextView titleView = (TextView)findViewById(R.id.title);
        ImageView iconView = (ImageView)findViewById(R.id.iconView);
        TextView message = (TextView)findViewById(R.id.message);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        findViewById(R.id.btn_ok).setOnClickListener(this);

        // Callers must pass the extras; with none, getExtras returns null and reading from it
        // fails.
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

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_ok:
                tracker.trackEvent("Clicks", // Category
                        "Open Market", // Action
                        app, // Label
                        -1); // Value

                // The referrer value is percent-encoded (%3D for '=', %26 for '&') so that it
                // stays a single query parameter; with APPNAME WallpaperBox it decodes to
                // utm_source=WallpaperBox&utm_medium=alertview&utm_campaign=recommendapp.
                StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
                sb.append(app);
                sb.append("&referrer=");
                sb.append("utm_source%3D"+DalvonixApp.APPNAME);
                sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

                Uri uri = Uri.parse(sb.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Closing after starting the viewer keeps this screen off the back stack.
                finish();
                break;
        }
    }
    
}
