/*
 * Opens a feedback web page in a WebView with JavaScript enabled and passes the app name, package
 * id, version, language, device id, key, user-agent and OS string as query parameters. onCreate
 * must call initParameter before addUrl, because addUrl reads the fields that initParameter fills.
 * The app name, version and device id come from DalvonixApp's statics, which its onCreate sets.
 */
package com.dalvonix.friendquoteswallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.friendquoteswallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	/**
	 * initParameter replaces this with the package name before any URL is built.
	 */
	private String appid = "com.example.feedback";
	private String os_lang = "";
	private String os;
	private String agent;
	
	// 请求地址
	private String url="http://feedback.example/?r=feedback/home"; 
	
	private static final String key = DalvonixApp.FEEDBACK_KEY;
	
	private DalvonixApp myApp;
	WebView feedbackview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		myApp=(DalvonixApp)this.getApplication();
		setContentView(R.layout.feedback);
		feedbackview=(WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true); 
		initParameter();
		feedbackview.loadUrl(addUrl());
	}
	
	private String addUrl(){
		StringBuffer sUrl=new StringBuffer(url);
		// Uses the same 4P_<name>A form as the start of the user-agent.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// Masks every occurrence of the key in the URL before logging.
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}
	
	private void initParameter(){
		appid = this.getPackageName();
		os_lang=Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int dh = display.getHeight();
		int dw = display.getWidth();
		os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// Unlike DalvonixApp.AGENT, this uses the real display size and leaves out the wallpaper
		// size.
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
