// Stand-in for Google Analytics for Android v2's Tracker: each hit is logged and recorded as text
// ("view <page>", "timing <category> <ms> <name> <label>") for tests to read.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	private static final String TAG = "Tracker";
	private final List<String> mHits = new ArrayList<String>();

	Tracker() {
	}

	public void trackView(String page) {
		hit("view " + page);
	}

	public void trackTiming(String category, long intervalMillis, String name, String label) {
		hit("timing " + category + " " + intervalMillis + " " + name + " " + label);
	}

	public synchronized List<String> getHits() {
		return new ArrayList<String>(mHits);
	}

	private synchronized void hit(String hit) {
		Log.i(TAG, "Sending hit: " + hit);
		mHits.add(hit);
	}
}
