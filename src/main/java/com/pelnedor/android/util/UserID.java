package com.pelnedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The user's id: a random UUID made once and kept under "uuid" in the preferences file named by
 * "user.pref.key".
 */
public class UserID {
	private static final String UUID_KEY = "uuid";

	public static synchronized String getUUID(Context context) {
		String prefKey = GameProperties.getInstance(context).getProperty("user.pref.key");
		SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		String uuid = settings.getString(UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			settings.edit().putString(UUID_KEY, uuid).commit();
		}
		return uuid;
	}
}
