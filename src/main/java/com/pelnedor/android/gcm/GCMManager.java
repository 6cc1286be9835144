package com.pelnedor.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.UserID;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose lifecycle methods mirror the activity's. onCreate must first receive a non-null
 * activity, because isPushEnabled and post use the application context without checking it.
 */
public class GCMManager {
	private static final String TAG = "GCMManager";
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String PUSH_SETTING_KEY = "push_enable";

	private AsyncTask<Void, Void, Void> mRegisterTask;
	private Activity mActivity = null;
	private Context mApplicationContext = null;
	/**
	 * Created on whichever thread first calls getInstance, so posted work runs on that thread's
	 * looper.
	 */
	private Handler mHandler = new Handler();
	private boolean mIsStopped = false;

	// use lazy initialization to make a singleton
	private static GCMManager instance = null;

	// make sure clone() isn't used
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private GCMManager() {
	}

	public static GCMManager getInstance() {
		if (instance == null) {
			synchronized (GCMManager.class) {
				if (instance == null)
					instance = new GCMManager();
			}
		}

		return instance;
	}

	public void onCreate(Activity activity) {
		Log.v(TAG, "onCreate");
		if (activity == null) {
			Log.w(TAG, "onCreate::invalid activity");
		} else {
			mActivity = activity;
			mApplicationContext = mActivity.getApplicationContext();

			processPush();
		}
	}

	public void onStart() {

		// Runs only after an onStop, so the first onStart after onCreate does not process push a
		// second time.
		if (mIsStopped) {
			mIsStopped = false;
			processPush();
		}

	}

	public void onResume() {

	}

	public void onPause() {

	}

	public void onStop() {
		Log.v(TAG, "onStop");
		mIsStopped = true;
	}

	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		// cancel(true) interrupts doInBackground, and register then stops retrying.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		if (mApplicationContext != null) {
			GCMRegistrar.onDestroy(mApplicationContext);
		}
	}

	public Activity getActivity() {
		return mActivity;
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}

	/**
	 * If push is disabled and the device is registered on the server, it unregisters. If push is
	 * enabled with no stored id, it registers with GCM. If push is enabled with an id not yet on
	 * the server, it registers with the app server in the background. Otherwise nothing happens.
	 */
	private void processPush() {
		if (mApplicationContext != null) {
			boolean pushEnabled = isPushEnabled();
			if (!pushEnabled
					&& GCMRegistrar.isRegisteredOnServer(mApplicationContext)) {
				Log.v(TAG, "Push is disabled, so unregistering...");
				GCMRegistrar.unregister(mApplicationContext);
			} else if (pushEnabled) {
				Log.v(TAG, "Push is enabled");
				// Make sure the device has the proper dependencies.
				GCMRegistrar.checkDevice(mApplicationContext);
				GCMRegistrar.checkManifest(mApplicationContext);
				final String regId = GCMRegistrar
						.getRegistrationId(mApplicationContext);
				Log.i(TAG, "Registration ID: " + regId);
				if (regId.equals("")) {
					GCMRegistrar.register(mApplicationContext, SENDER_ID);
				} else {

					if (GCMRegistrar.isRegisteredOnServer(mApplicationContext)) {
						Log.v(TAG, "Already registered!");
					} else {
						// Try to register again, but not in the UI thread.
						// The task is cancelled in onDestroy(), hence the
						// use of AsyncTask instead of a raw thread.
						mRegisterTask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								boolean registered = GCMManager.getInstance()
										.register(mApplicationContext, regId);
								// All attempts to register with the app
								// server failed, so unregister the device
								// from GCM.
								if (!registered) {
									GCMRegistrar
											.unregister(mApplicationContext);
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								mRegisterTask = null;
							}
						};
						mRegisterTask.execute(null, null, null);
					}
				}
			}
		}
	}

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Registers the GCM registration id with the game server, retrying with
	 * exponential backoff. Returns whether the registration succeeded.
	 */
	public boolean register(Context context, String regId) {
		boolean test = false;

		// trim() on the result requires game.environment to be set.
		String env = GameProperties.getInstance().getProperty("game.environment")
				.trim().toLowerCase();
		String serverUrl = null;
		Map<String, String> params = new HashMap<String, String>();
		if (env.equals("test_gcm")) {
			test = true;
			serverUrl = "http://push-test.example/gcm-demo"
					+ "/register";
			params.put("regId", regId);
		} else {
			// game.url must end with a separator: "…/" + "gcm/register".
			serverUrl = GameProperties.getInstance().getProperty("game.url")
					+ "gcm/register";
			String uuid = UserID.getUUID(context);
			params.put("register_id", regId);
			params.put("social_id", uuid);
		}
		// Once GCM returns a registration id, we need to register it
		// in the app server. As the server might be down, we will retry it
		// a couple times.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {
				// In test mode the server response isn't checked
				if (test) {
					post(serverUrl, params);
				} else {
					if (!post(serverUrl, params)) {
						// A refusal or no answer waits the backoff like an I/O error.
						throw new IOException("Server refused the registration");
					}
				}
				// This flag keeps processPush from starting another background registration.
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			} catch (IOException e) {
				// Retry on any I/O error
				Log.e(TAG, "Failed to register on attempt: " + i, e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d(TAG,
							"Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so the cancelled task still sees it.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}

	public void register() {
		processPush();
	}

	public void unregister() {
		if (mApplicationContext != null
				&& GCMRegistrar.isRegisteredOnServer(mApplicationContext)) {
			Log.v(TAG, "Push is disabled, so unregistering...");
			GCMRegistrar.unregister(mApplicationContext);
		}
	}

	public void unregister(Context context, String regId) {

		String env = GameProperties.getInstance().getProperty("game.environment")
				.trim().toLowerCase();
		String serverUrl = null;
		Map<String, String> params = new HashMap<String, String>();
		if (env.equals("test_gcm")) {
			serverUrl = "http://push-test.example/gcm-demo"
					+ "/unregister";
			params.put("regId", regId);
		} else {
			serverUrl = GameProperties.getInstance().getProperty("game.url")
					+ "gcm/unregister";
			String uuid = UserID.getUUID(context);
			params.put("register_id", regId);
			params.put("social_id", uuid);
		}
		try {
			// Cleared only when the server accepted (in test mode its response isn't checked).
			if (post(serverUrl, params) || env.equals("test_gcm")) {
				GCMRegistrar.setRegisteredOnServer(context, false);
			}
		} catch (IOException e) {
			// The device stays marked as registered on the server.
		}

	}

	public boolean isPushEnabled() {
		String prefKey = GameProperties.getInstance(mApplicationContext)
				.getProperty("user.pref.key");
		SharedPreferences settings = mApplicationContext.getSharedPreferences(
				prefKey, Context.MODE_PRIVATE);

		// Defaults to true, so push stays on until the user turns it off.
		return settings.getBoolean(PUSH_SETTING_KEY, true);
	}

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	public void displayMessage(Context context, final String message) {
		if (mApplicationContext != null && mHandler != null) {
			// Posted to the handler so the toast is shown on its looper even when this is called
			// from a background thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(mApplicationContext, message,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * @throws IOException
	 *             propagated from POST.
	 */
	private boolean post(String endpoint, Map<String, String> params)
			throws IOException {
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			// Keys and values are appended as they are, without URL-encoding. The order follows
			// HashMap iteration, e.g. register_id=abc&social_id=xyz.
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v(TAG, "Posting '" + body + "' to " + endpoint);

		boolean success = false;
		HTTPRequest httpRequest = new HTTPRequest(mApplicationContext);
		String jsonResponse = httpRequest.post(endpoint, body);
		Log.i(TAG, "JSON response: " + jsonResponse);
		if (jsonResponse == null) {
			success = false;
		} else {
			try {
				JSONObject jObject = new JSONObject(jsonResponse);

				// optInt gives 0 when error_code is absent, so such a response counts as success.
				// A null response or unparsable JSON counts as failure.
				int error_code = jObject.optInt("error_code");

				if (error_code != 0) {
					// Error occurred
					success = false;
					Log.e(TAG, jObject.optString("message"));
				} else {
					success = true;
				}
			} catch (JSONException e) {
			}
		}
		return success;
	}

}
