/*
 * Shows the feedback web page in a WebView with JavaScript on. The app's name, package, version,
 * language, device id, key, a user agent and an OS string go in as query parameters. onCreate must
 * call initParameter before addUrl, because addUrl reads the package name, language, agent and OS
 * values that initParameter fills in. With the order reversed, those parameters would go out as
 * their start values or as the text "null".
 */
package com.dalvonix.taylorswiftwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.taylorswiftwallpapers.util.AWLog;

public class FeedBack extends Activity {
	WebView feedbackview;
	private String url = "http://feedback.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	private String agent;
	private String os_lang = "";
	private String os;
	private DalvonixApp myApp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	private String addUrl() {
		// url already holds a "?", so every parameter is added with "&".
		StringBuffer sUrl = new StringBuffer(url);
		// The "4P_<name>A" form matches the app name used in DalvonixApp.AGENT.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(DalvonixApp.FEEDBACK_KEY);
		sUrl.append("&agent=").append(this.agent);
		sUrl.append("&os=").append(this.os);
		// the key is masked so it does not end up in the log
		AWLog.i("feedback url:" + sUrl.toString().replace(DalvonixApp.FEEDBACK_KEY, "***"));
		return sUrl.toString();
	}

	private void initParameter() {
		// The package name replaces the preset appid before the URL is built.
		appid = this.getPackageName();
		os_lang = java.util.Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Joins the model, the SDK level and the release with "_".
		os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// Unlike DalvonixApp.AGENT, this uses the real display size rather than DW x DH, and omits
		// the wallpaper size.
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		// The agent reads like 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; <width>x<height>; <language>).
		agent = sb.toString();
	}
}
