// Stand-in for Google Analytics for Android v2's EasyTracker: hands out the one Tracker.
package com.google.analytics.tracking.android;

public class EasyTracker {
	private static final Tracker sTracker = new Tracker();

	private EasyTracker() {
	}

	public static Tracker getTracker() {
		return sTracker;
	}
}
