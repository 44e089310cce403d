/*
 * Shows a dialog-style screen recommending another app, filled from intent extras, and on
 * confirmation opens that app's store details page. onCreate reads the extras and keeps the
 * package name in a field. onClick then uses that field both as an analytics label and to build
 * the link, so onCreate must have run first.
 */
package com.dalvonix.justinbieberwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener {

    GoogleAnalyticsTracker tracker;


    /**
     * Package name from the "app" extra. onClick reads it as the event label and as the details
     * id.
     */
    private String app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = GoogleAnalyticsTracker.getInstance();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.alertview);

        TextView titleView = ((TextView) findViewById(R.id.title));
        ImageView iconView = ((ImageView) findViewById(R.id.iconView));
        TextView message = (TextView) findViewById(R.id.message);

        View btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        View btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);


        // getExtras returns null when the starting intent carries no extras, so the caller must
        // always supply them. A missing key only yields a null string.
        Bundle bundle = this.getIntent().getExtras();

        app = bundle.getString("app");
        String app_version = bundle.getString("app_version");
        String app_icon = bundle.getString("app_icon");
        String title = bundle.getString("title");
        String description = bundle.getString("description");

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
            case R.id.btn_cancel:
                this.finish();
                break;
            case R.id.btn_ok:
                // The click is recorded before the link is opened, with -1 as the event value.
                tracker.trackEvent("Clicks",
                        "Open Market",
                        app,
                        -1);
                // Builds id=<app>&referrer=.... Inside the referrer, %3D and %26 are the encoded =
                // and &, so utm_source, utm_medium and utm_campaign travel as one referrer value
                // rather than as separate top-level parameters.
                StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
                sb.append(app);
                sb.append("&");
                sb.append("referrer=");
                sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
                sb.append("%26");
                sb.append("utm_medium%3Dalertview");
                sb.append("%26");
                sb.append("utm_campaign%3Drecommendapp");
                Uri uri = Uri.parse(sb.toString());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                // The alert closes after handing off, so going back does not show it again.
                this.finish();
                break;
        }
    }


}
