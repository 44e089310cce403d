/*
 * Shows a feedback web page in a WebView with JavaScript enabled. The page's query string carries
 * the app name, package id, version, language, device id, key, a user-agent-style description and
 * the device model. initParameter has to run before addUrl, because it fills appid, os_lang, os
 * and agent, and addUrl only reads them.
 */
package com.dalvonix.graffitiwallpapers;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.graffitiwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	WebView feedbackview;
	private String url = "http://feedback.example/?r=feedback/home";
	private static final String key = "YOUR_FEEDBACK_KEY";
	private String agent;
	private DalvonixApp myApp ;
	private String os;
	/**
	 * Replaced by the package name in initParameter.
	 */
	private String appid ="com.dalvonix.feedback";
	private String os_lang = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp)this.getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView)findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		// Must come before addUrl, or agent and os would be appended as "null".
		initParameter();
		feedbackview.loadUrl(addUrl());
	}
	private  String addUrl(){
		StringBuffer sUrl = new StringBuffer(this.url);
		// Same "4P_" + APPNAME + "A" name that starts the agent string.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME)
			.append("A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// the full url carries the feedback key, so only the base url is logged
		AWLog.i("feedback url:"+this.url);
		return sUrl.toString();
	}
	
	private void initParameter(){
		this.appid = this.getPackageName();
		this.os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// The model, SDK string and release, joined by underscores.
		this.os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK
				+ "_" + android.os.Build.VERSION.RELEASE;
		// Unlike DalvonixApp.AGENT, this agent uses the real display size instead of the 320x480 or
		// 480x720 bucket, and leaves out the wallpaper size.
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(
				android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(
				android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// Pixel size of the default display in its current orientation, so the values swap when
		// the device is rotated.
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
