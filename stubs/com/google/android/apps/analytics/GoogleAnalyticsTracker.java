/*
 * Stand-in for the old analytics SDK's tracker, which no registry reached here serves: it sends
 * nothing and writes what it is given to the log under the tag GoogleAnalyticsTracker.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "start " + accountId + " every " + dispatchPeriod + "s");
	}

	/**
	 * Only logs the page; the SDK records it for sending.
	 */
	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void stop() {
		Log.i(TAG, "stop");
	}
}
