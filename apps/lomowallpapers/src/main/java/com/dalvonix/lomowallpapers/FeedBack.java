/*
 * Opens a feedback web page in a web view with JavaScript on, passing app and device details as
 * query parameters. onCreate must run initParameter first, since it fills the package name,
 * language, OS string and agent fields that addUrl then reads; with the calls swapped, the address
 * would carry the field defaults, including an empty language and null agent and os.
 */
package com.dalvonix.lomowallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.lomowallpapers.util.AWLog;

import java.util.Locale;

/**
 * feedback page shown in a web view
 */
public class FeedBack extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp =(DalvonixApp) getApplication();
        setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		// 设置webkit支持JavaScript.
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
    }

    WebView feedbackview;
    private DalvonixApp myApp;
    
    
    private String addUrl() {
		
		// The base url already holds a query, so each parameter is joined with &; the app value is
		// 4P_ plus APPNAME plus A, the same prefix the agent starts with.
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_");
		sUrl.append(DalvonixApp.APPNAME +"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(DalvonixApp.FEEDBACK_KEY);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		AWLog.i("feedback url:"+url);
		return sUrl.toString();
	}
    /**
     * initialize params
     */
	
    private String url = "http://feedback.example/?r=feedback/home";
    private String appid = "com.dalvonix.feedback";
    private String os_lang = "";
    private String agent;
    private String os;
	/**
	 * Unlike DalvonixApp.AGENT, this agent uses the real screen size and has no wallpaper size. It
	 * reads DalvonixApp statics, so the application must already have been created.
	 */
	private void initParameter() {
		// 获得包名
		appid = this.getPackageName();
		// 获得本地语言环境
		os_lang = Locale.getDefault().getLanguage();
		// 获得屏幕宽和高
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int oh = d.getHeight(); // 高度
		int ow = d.getWidth(); // 宽度
		// The os value is model, SDK level and release joined by underscores, sent as its own
		// parameter.
		os = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		StringBuffer agent_str = new StringBuffer();
		// Gives a shape such as 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; 480x800; en), width before height, in pixels of the default display.
		agent_str.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		agent_str.append("(")
		.append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ")
		.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ")
		.append(DalvonixApp.DEVICEID).append("; ")
		.append(ow).append("x").append(oh).append("; ")
		.append(os_lang)
		.append(")");
		agent = agent_str.toString();
	}
    
}
