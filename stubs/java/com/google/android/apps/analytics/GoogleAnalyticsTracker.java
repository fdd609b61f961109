package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics tracker (not served): page views go to the log; nothing is sent.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Both arguments are ignored and no session starts.
	 */
	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String pageView) {
		Log.d("Analytics", pageView);
	}

	public void dispatch() {
	}

	public void stopSession() {
	}
}
