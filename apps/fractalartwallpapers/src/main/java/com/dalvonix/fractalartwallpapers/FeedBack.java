/*
 * Opens a web feedback page in a WebView and passes app and device details as query parameters.
 * onCreate enables JavaScript, calls initParameter to fill appid, os_lang, os and agent, then
 * loads the URL that addUrl builds from those fields, the static key and values read from
 * DalvonixApp.
 */
package com.dalvonix.fractalartwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.fractalartwallpapers.util.AWLog;

import java.util.Locale;

/**
 * 反馈界面
 * 
 */
public class FeedBack extends Activity{
	private static final String key= "YOUR_FEEDBACK_KEY";
	private DalvonixApp myApp;
	WebView feedbackview;
	/**
	 * The base URL already carries a query string, so addUrl adds every parameter with "&".
	 */
	private String url="http://feedback.example/?r=feedback/home";
	private String agent;
	/**
	 * initParameter replaces this default with the package name before onCreate builds any URL.
	 */
	private String appid="com.dalvonix.feedback";
	private String os;
	private String os_lang="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) this.getApplication();

		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		// Must run before addUrl, which reads appid, os_lang, agent and os as set here.
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	private String addUrl(){
		StringBuffer sUrl = new StringBuffer(url);
		// Uses the same "4P_" + APPNAME + "A" prefix as DalvonixApp.AGENT.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		AWLog.i("feedback url:"+sUrl.toString());
		return sUrl.toString();
	}
	
	private void initParameter(){
		appid=getPackageName();
		os_lang=Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Display width and height follow the current orientation, so they swap in landscape.
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Joins model, SDK level and release with underscores.
		os=Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// Builds the agent as "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <deviceid>; <w>x<h>; <lang>)".
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(
				Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// Unlike DalvonixApp.AGENT, this uses the real display size (e.g. 480x854 rather than the
		// 480x720 bucket) and has no wallpaper size.
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}

}
