/*
 * Shows a feedback page in a WebView with JavaScript enabled, addressed by a base URL plus query
 * parameters for the app name, package id, version, language, device id, key, an agent string and
 * the device model. onCreate calls initParameter before addUrl because addUrl reads appid,
 * os_lang, agent and os. Built in the other order, the address would carry the field initializers'
 * values instead: appid's fixed default, an empty lang, and the text "null" for agent and os.
 */
package com.dalvonix.eminemwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.eminemwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity{
	
	WebView feedbackview;
	private DalvonixApp myApp;
	private String url ="http://feedback.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private static final String key = "YOUR_FEEDBACK_KEY";
	private String os;
	private String agent;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp=(DalvonixApp)getApplication();
		setContentView(R.layout.feedback);
		feedbackview=(WebView)findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}
	
	
	/**
	 * The base url already holds a query, so every parameter is appended with a leading '&'. The
	 * app value is "4P_" followed by APPNAME and "A", the same prefix the agent string uses.
	 */
	private String addUrl(){
		StringBuffer sUrl =  new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		AWLog.i("feedback url:" + url);
		return sUrl.toString();
	}
	
	
	private void initParameter(){
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();

		
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// The os value has the form model_sdk_release, joined by underscores.
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// Same form as DalvonixApp.AGENT, but with the raw display size and no wallpaper size, e.g.
		// "...; <id>; 480x800; en)".
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ")
		.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ")
		.append(DalvonixApp.DEVICEID).append("; ").append(dw).append("x").append(dh).append("; ")
		.append(os_lang).append(")");
		agent = sb.toString();
	}
}
