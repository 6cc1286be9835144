// Stand-in for the Mixpanel Android library's MPMetrics: events are queued with the super properties
// and the distinct id; flushAll "sends" them (logs them and keeps them as sent) for tests to read.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MPMetrics {
	private static final String TAG = "MPMetrics";
	private static final Map<String, MPMetrics> sInstances = new HashMap<String, MPMetrics>();

	private final String mToken;
	private String mDistinctId;
	private final JSONObject mSuperProperties = new JSONObject();
	private final List<JSONObject> mQueued = new ArrayList<JSONObject>();
	private final List<JSONObject> mSent = new ArrayList<JSONObject>();

	private MPMetrics(String token) {
		mToken = token;
	}

	public static synchronized MPMetrics getInstance(Context context, String token) {
		MPMetrics metrics = sInstances.get(token);
		if (metrics == null) {
			metrics = new MPMetrics(token);
			sInstances.put(token, metrics);
		}
		return metrics;
	}

	public synchronized void identify(String distinctId) {
		mDistinctId = distinctId;
	}

	public synchronized void registerSuperProperties(JSONObject properties) {
		copy(properties, mSuperProperties);
	}

	/** Queues {"event": event, "properties": super properties + properties + distinct_id}. */
	public synchronized void track(String event, JSONObject properties) {
		try {
			JSONObject props = new JSONObject();
			copy(mSuperProperties, props);
			if (properties != null) {
				copy(properties, props);
			}
			// Unlike the Mixpanel library, which also adds the project token and an event time to
			// each event's properties, this stub adds only distinct_id; the token appears only in
			// the flushAll log line.
			props.put("distinct_id", mDistinctId);
			JSONObject entry = new JSONObject();
			entry.put("event", event);
			entry.put("properties", props);
			mQueued.add(entry);
		} catch (JSONException e) {
			Log.e(TAG, "Cannot queue event " + event, e);
		}
	}

	public synchronized void flushAll() {
		for (JSONObject entry : mQueued) {
			Log.i(TAG, "Sending (token " + mToken + "): " + entry);
		}
		mSent.addAll(mQueued);
		mQueued.clear();
	}

	public synchronized List<JSONObject> getQueuedEvents() {
		return new ArrayList<JSONObject>(mQueued);
	}

	public synchronized List<JSONObject> getSentEvents() {
		return new ArrayList<JSONObject>(mSent);
	}

	private static void copy(JSONObject from, JSONObject to) {
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				to.put(key, from.get(key));
			} catch (JSONException e) {
				Log.e(TAG, "Cannot copy property " + key, e);
			}
		}
	}
}
