/*
 * Reads the device's ANDROID_ID through the context's content resolver. getInstance makes a new
 * wrapper on every call and caches nothing.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's ANDROID_ID.
 */
public class DeviceId {
	private Context mContext;

	private DeviceId(Context context) {
		mContext = context;
	}

	public static DeviceId getInstance(Context context) {
		return new DeviceId(context);
	}

	public String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
