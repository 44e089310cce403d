/*
 * Stand-in for the Google Analytics tracker library: sends nothing anywhere. It takes calls
 * before start() and from any thread, and keeps the events and page views it was given until
 * dispatch() hands them off (here: drops them).
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		pending.add("event/" + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String page) {
		pending.add("page" + page);
	}

	public synchronized boolean dispatch() {
		boolean sent = accountId != null && !pending.isEmpty();
		pending.clear();
		return sent;
	}

	public synchronized void stop() {
		accountId = null;
	}
}
