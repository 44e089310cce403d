/*
 * Shows a recommended app in a dialog-style screen with no title bar, filled from the launching
 * intent's extras: "app", "app_version", "app_icon", "title" and "description". onCreate reads
 * those extras and stores the package name in a field. When OK is pressed, onClick uses that field
 * to log an analytics event and open the app's Market details page. Cancel only closes the screen.
 */
package com.dalvonix.hellokittywallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

    /**
     * Shared analytics tracker singleton. It is fetched in onCreate and used only when OK is
     * clicked.
     */
    GoogleAnalyticsTracker tracker;
    /**
     * Package name of the recommended app. It is kept from onCreate so onClick can put it into
     * both the analytics label and the Market URL.
     */
    private String app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        tracker = GoogleAnalyticsTracker.getInstance();

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertview);

        TextView titleView = (TextView) findViewById(R.id.title);
        ImageView iconView = (ImageView) findViewById(R.id.iconView);
        TextView message = (TextView) findViewById(R.id.message);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        // The launching intent must carry extras, because each getString call below runs on this
        // bundle.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok: {

                // Logs category "Clicks", action "Open Market", the package as the label and -1 as
                // the value.
                tracker.trackEvent("Clicks", "Open Market", app, -1);
                
                StringBuffer sb = new StringBuffer();
                sb.append("http://market.android.com/details?id=").append(app);
                sb.append("&referrer=");
                sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
                sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

                Uri uri = Uri.parse(sb.toString());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                // Closes the alert so it does not stay behind the Market screen on the back stack.
                finish();
                break;
            }
            case R.id.btn_cancel: {

                finish();
                break;
            }
        }
    }
}
