// Stand-in for the GCM client library's GCMRegistrar and, through register/unregister, the GCM
// service that answers them. Ids are made here; the app's GCMIntentService receives them.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private static final String PREFS = "gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API 8, device has " + Build.VERSION.SDK_INT);
		}
	}

	/** Throws when the manifest declares no service named <package>.GCMIntentService. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(serviceName(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + serviceName(context).getClassName() + " in the manifest");
		}
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Issues a new id for the senders and hands it to the app's GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		String regId = TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
		context.startService(serviceIntent(context).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** Drops the stored id and tells the app's GCMIntentService which id was dropped. */
	public static void unregister(Context context) {
		String oldId = getRegistrationId(context);
		setRegistrationId(context, "");
		context.startService(serviceIntent(context).putExtra(EXTRA_UNREGISTERED, oldId));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	/** Nothing is held for the context here, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}

	/** A new id is not on the game server yet; clearing ("") leaves the on-server flag to the app. */
	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = prefs(context).edit().putString(KEY_REG_ID, regId);
		if (regId.length() > 0) {
			editor.putBoolean(KEY_ON_SERVER, false);
		}
		editor.commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static ComponentName serviceName(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static Intent serviceIntent(Context context) {
		return new Intent(ACTION_REGISTRATION).setComponent(serviceName(context));
	}
}
